/*
 * Looks up strings by key in the resource /s.bin, which holds a count followed by key and value
 * pairs in UTF form, and caches each found value in a Hashtable.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

final class StringTable {
	
	private Hashtable cache;
	
	StringTable() {
        cache = new Hashtable();
    }
        
    private String readFromResource(String key) {
        String data = null;
        InputStream in = null;
        DataInputStream ds = null;
        boolean found = false;
        try {
            in = getClass().getResourceAsStream("/s.bin");
            ds = new DataInputStream(in);
            int strings = ds.readInt();
            for(int i=0; i<strings; i++) {
                String currentKey = ds.readUTF();
                String value = ds.readUTF();
                if (currentKey.equals(key)) {
                    found = true;
                    data = value.trim();
                    break;
                }
            }            
        } catch(Throwable a) {
            System.out.println("ERROR executing getString: " + a.toString());    
        } finally {
            // If the resource is missing, in is null and the close throws, which is swallowed
            // here.
            try { in.close(); } catch(Throwable a){}
        }
        if (!found) {
            System.out.println("WARNING getString("+key+") returns null!");
        }
        return data;
    } 
    
    // Uses cache HashTable to store strings 
    final String lookup(String key) {    	
        if (cache.containsKey(key)) {
            return (String) cache.get(key);
        }
        String value = readFromResource(key);
        // Null results are not cached, so a missing key is searched for again on every call.
        if (value != null) {
            cache.put(key, value);
        }
        return value;
    }  
    
}
