/*
 * Stand-in for the online score service that ScoreEntryCanvas talks to (a game's server, not had here).
 * A plain HTTP server on the JDK's com.sun.net.httpserver: it decodes the game's query, keeps accounts and
 * scores in memory for as long as it runs, and answers each query from what it has been sent.
 *
 *   java stubs/ScoreService.java <port>
 *
 * The game reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>),
 * so its own URL stays as it is.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreService {
    static final class Score {
        final int id, points;
        final String name, game;

        Score(int id, String name, String game, int points) {
            this.id = id;
            this.name = name;
            this.game = game;
            this.points = points;
        }
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final List<Score> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        ScoreService service = new ScoreService();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> service.handle(exchange));
        server.start();
        System.out.println("score service on 127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String reply = query != null && query.startsWith("a=0x") ? answer(decode(query.substring(4))) : "ss:ER";
        byte[] body = reply.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Undoes the game's encoding: hex pairs, each char XORed with the previous plain char, the first with the length. */
    static String decode(String hex) {
        char[] chars = new char[hex.length() / 2];
        char prev = (char) chars.length;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ prev);
            prev = chars[i];
        }
        return new String(chars);
    }

    synchronized String answer(String text) {
        String[] f = text.split(",", -1);
        switch (f[0]) {
        case "valid":
            return f.length == 3 && account(f[1], f[2]) ? "ss:OK" : "ss:ER";
        case "add":
            if (f.length != 5 || !account(f[1], f[2])) return "ss:ER";
            Score score = new Score(scores.size() + 1, f[1], f[3], Integer.parseInt(f[4]));
            scores.add(score);
            return "ss:OK" + score.id;
        case "synchronize": {
            StringBuilder out = new StringBuilder("ss:OK");
            List<Score> table = table(f[f.length - 1]);
            for (int i = 0; i < table.size() && i < 9; i++) {
                Score s = table.get(i);
                out.append(i == 0 ? "" : "|").append(s.id).append(',').append(s.name).append(',').append(s.points);
            }
            return out.toString();
        }
        case "getpos": {
            StringBuilder out = new StringBuilder("ss:OK");
            for (int i = 1; i < f.length; i++) {
                int id = Integer.parseInt(f[i]), place = 0;
                for (Score s : scores) {
                    if (s.id == id) place = table(s.game).indexOf(s) + 1;
                }
                out.append(i == 1 ? "" : ",").append(place);
            }
            return out.toString();
        }
        default:
            return "ss:ER";
        }
    }

    /** A new name takes the password it comes with; a known name needs its own. */
    private boolean account(String name, String password) {
        if (name.isEmpty() || password.isEmpty()) return false;
        String known = passwords.putIfAbsent(name, password);
        return known == null || known.equals(password);
    }

    /** The game's scores, best first. */
    private List<Score> table(String game) {
        List<Score> table = new ArrayList<>();
        for (Score s : scores) {
            if (s.game.equals(game)) table.add(s);
        }
        table.sort((a, b) -> b.points - a.points);
        return table;
    }
}
