/*
 * Scans every file in src/main/java for lookup calls with a literal key and checks that
 * StringTable gives each key a non-empty string. It also checks that an unknown key gives null.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class StringTableTest {
    @Test
    public void everyKeyTheScreensLookUpIsInTheStringTable() throws Exception {
        StringTable strings = new StringTable();
        // Only a quoted word key is matched, so a key built at run time is never checked.
        Pattern lookup = Pattern.compile("lookup\\(\"(\\w+)\"\\)");
        int keys = 0;
        for (File source : new File("src/main/java").listFiles()) {
            Matcher m = lookup.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
            while (m.find()) {
                String value = strings.lookup(m.group(1));
                assertTrue(m.group(1) + " in " + source.getName(), value != null && value.length() > 0);
                keys++;
            }
        }
        // Without this count, a scan that found no files or no matches would pass.
        assertTrue(keys > 40);
    }

    @Test
    public void aKeyNotInTheStringTableIsNull() {
        assertNull(new StringTable().lookup("NO_SUCH_KEY"));
    }
}
