/*
 * Tests the Top score table's sending and synchronising against stubs/ScoreService.java. The
 * service runs as a separate JVM process on a free port, and the game reaches it through the
 * http.proxyHost and http.proxyPort properties. The table is opened once and shared. The steps run
 * in name order and build on each other: accounts and scores stay in the service between steps,
 * and the table's rows, names and ranks carry over from step to step. A step enters a score with
 * newScore, sends it or synchronises the table with SOFT_RIGHT, and waits for screenState to come
 * back to 2, the table.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** Sending and synchronising scores: the Top score table against the score service's stand-in (stubs/). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreEntryCanvasTest {
    /**
     * The service's process, stopped after the last step.
     */
    private static Process service;
    private static int port;
    private static ScoreEntryCanvas table;

    @BeforeClass
    public static void startServiceAndPhone() throws Exception {
        // freePort closes its socket before the service binds, so the port is free only until
        // someone else takes it.
        port = freePort();
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreService.java",
                String.valueOf(port)).inheritIO().start();
        // The process starts on its own time, so the phone waits until a TCP connection succeeds.
        Phone.waitFor("the score service", new Phone.Check() {
            public boolean ok() {
                try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
            }
        });
        // With the proxy set, every http URL the game opens reaches the service, and the service
        // reads only the query.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Phone.startAtMenu();
        Phone.openMenuItem(4);
        Phone.waitForScreen(ScoreEntryCanvas.class);
        table = GomokuMidlet.highScores;
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    @Test
    public void step0TheTableFillsThePhonesScreen() throws Exception {
        Image screen = Phone.paint(table);
        // startAtMenu gives a size of none, so the phone is 176x220, and the table must paint
        // right down to its bottom-right pixel.
        assertEquals("176x220", screen.getWidth() + "x" + screen.getHeight());
        assertNotEquals("painted to the corner", 0xFFFFFF, Phone.pixel(screen, 175, 219));
    }

    @Test
    public void step1SendNewNameAsksForAPasswordThenSendsTheScore() throws Exception {
        // The keys '2', '3' and '4' give the name "ADG", as step2 confirms.
        int row = newScore(700, '2', '3', '4');
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Enter a password for this name", 4, screenState());
        Phone.press('1');
        assertEquals(1, screenState());
        // '7' and '8' enter "PT", and SOFT_LEFT confirms it. Being a new name, ADG takes PT as its
        // password at the service.
        Phone.press('7', '8', Phone.SOFT_LEFT);
        waitForTable();
        assertTrue(ScoreEntryCanvas.getUploadedFlags(table)[0][row]);
        assertEquals("PT", ScoreEntryCanvas.getPasswords(table)[0][row]);
        // The service gives id scores.size() + 1, so the first score added gets 1.
        assertEquals("the stored score's id", 1, ((int[][]) Phone.get(ScoreEntryCanvas.class, table, "scores"))[0][row]);
    }

    @Test
    public void step2SendSameNameIsSentWithItsPasswordWithoutAsking() throws Exception {
        // With no name keys, OK keeps the name entered last.
        int row = newScore(650);
        assertEquals("the name entered last", "ADG", ScoreEntryCanvas.getNames(table)[0][row]);
        // ADG already has its password stored, so no state 4 comes up.
        Phone.press(Phone.SOFT_RIGHT);
        waitForTable();
        assertTrue(ScoreEntryCanvas.getUploadedFlags(table)[0][row]);
    }

    @Test
    public void step3SynchBringsTheOnlineEntriesWithTheirPlaces() throws Exception {
        // Another account's score of 800 is added straight at the service.
        query("add,ZOE,Z,hotgomoku,800"); // another phone's score
        // The loop sends 260, 256 and 252, then stops at 248.
        for (int points = 260; points > 250; points -= 4) {
            newScore(points);
            Phone.press(Phone.SOFT_RIGHT);
            waitForTable();
        }
        int[] ranks = ((int[][]) Phone.get(ScoreEntryCanvas.class, table, "ranks"))[0];
        assertEquals("the phone's own lowest scores wait for their online places", -1, ranks[8]);
        Phone.press(Phone.SOFT_RIGHT);
        waitForTable();
        assertEquals("ZOE", ScoreEntryCanvas.getNames(table)[0][0]);
        // The 800 takes the top row and pushes 252, the lowest of the phone's own scores, out of
        // the nine rows.
        assertArrayEquals("the online entry that fits, the lowest of the phone's own gone",
                new int[] {800, 700, 650, 450, 400, 350, 300, 260, 256},
                ((int[][]) Phone.get(ScoreEntryCanvas.class, table, "points"))[0]);
        // The service ranks best first: 800, 700, 650, 260, 256. So getpos gives 260 place 4 and
        // 256 place 5.
        assertEquals("260 is fourth online", 4, ranks[7]);
        assertEquals("256 is fifth", 5, ranks[8]);
    }

    @Test
    public void step4SendWrongPasswordAsksForItAgain() throws Exception {
        // The service gives ADH the password XY because it sees the name first here.
        query("valid,ADH,XY"); // another phone's account
        // From ADG, SOFT_RIGHT removes the G, the first '4' adds G again, and the second '4' turns
        // it into H.
        int row = newScore(600, Phone.SOFT_RIGHT, '4', '4');
        assertEquals("ADH", ScoreEntryCanvas.getNames(table)[0][row]);
        // The password sent is not XY, so the service answers ER and the table shows state 7.
        Phone.press(Phone.SOFT_RIGHT, '1', '7', Phone.SOFT_LEFT);
        Phone.waitFor("Wrong password", new Phone.Check() { public boolean ok() throws Exception { return screenState() == 7; } });
        assertFalse(ScoreEntryCanvas.getUploadedFlags(table)[0][row]);
        Phone.press('1', '1');
        assertEquals("entering the password", 1, screenState());
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT on an empty password leaves entry and goes back to the table without sending.
        assertEquals("an empty password goes back to the table", 2, screenState());
    }

    @Test
    public void step5SendWithNoServerIsAConnectionError() throws Exception {
        // Nothing listens on the new port, so the send fails to connect. The proxy stays pointed
        // there until step6 sets it again.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        int row = newScore(550, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, '9', Phone.SOFT_RIGHT, '9');
        // From ADH, three SOFT_RIGHT presses empty the name. The '9' after the fourth one adds a
        // second letter instead of cycling the W, which gives "W".
        assertEquals("a key pressed again at once after Back adds a letter", "W", ScoreEntryCanvas.getNames(table)[0][row]);
        Phone.press(Phone.SOFT_RIGHT, '1', '8', Phone.SOFT_LEFT);
        Phone.waitFor("Connection error", new Phone.Check() { public boolean ok() throws Exception { return screenState() == 6; } });
        assertFalse(ScoreEntryCanvas.getUploadedFlags(table)[0][row]);
        Phone.press('1');
        assertEquals("back to the table", 2, screenState());
    }

    @Test
    public void step6SynchWhosePlacesReplyIsAnErrorReturnsToTheTable() throws Exception {
        final String[] replies = {"ss:OK99,BOB,100", "ss:ERROR"}; // the online entries, then the places
        final int[] calls = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The first call gets replies[0]. From then on Math.min holds the index at 1, while
            // calls keeps counting every request.
            byte[] body = replies[Math.min(calls[0]++, 1)].getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        int[] ranks = ((int[][]) Phone.get(ScoreEntryCanvas.class, table, "ranks"))[0];
        // Setting the rank to -1 makes the synch ask for places as well as for entries.
        ranks[0] = -1; // a score sent whose place is not known yet
        // Nine presses of '2' reach the top row from any of the nine rows.
        for (int i = 0; i < 9; i++) Phone.press('2'); // up to the top row
        Phone.press(Phone.SOFT_RIGHT);
        waitForTable();
        server.stop(0);
        assertEquals("the places were asked for", 2, calls[0]);
        // The ERROR reply leaves the rank unknown instead of setting a place.
        assertEquals(-1, ranks[0]);
    }

    /** A score put in the table as the game does; the name entry's keys, then OK. Returns its row. */
    private static int newScore(int points, int... nameKeys) throws Exception {
        // addScore opens name entry on the score's row, as it does after a game.
        table.addScore(points);
        Phone.press(nameKeys);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, screenState());
        return ScoreEntryCanvas.getSelectedRow(table);
    }

    private static int screenState() throws Exception {
        return ((Integer) Phone.get(ScoreEntryCanvas.class, table, "screenState")).intValue();
    }

    private static void waitForTable() throws Exception {
        // The pause gives the send time to leave state 2, so the wait does not pass straight away
        // on the table that was shown before the send.
        Thread.sleep(100);
        Phone.waitFor("the table", new Phone.Check() { public boolean ok() throws Exception { return screenState() == 2; } });
    }

    /** What another phone asks the service, encoded as the game encodes it. */
    private static String query(String text) throws Exception {
        // Each char is XORed with the previous plain char, the first one with the text's length,
        // and written as two hex digits. For example, "ab" gives 0x61^2 = 63 and 0x62^0x61 = 03,
        // so the result is "0x6303". ScoreService.decode reverses this.
        StringBuilder hex = new StringBuilder("0x");
        char prev = (char) text.length();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (c ^ prev) & 0xff));
            prev = c;
        }
        // The host in the URL does not matter, because the proxy property sends the request to the
        // service.
        try (InputStream in = new URL("http://www.scoreservice.example/scoreservice.php?a=" + hex).openStream()) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a port that is unused at that moment.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }
}
