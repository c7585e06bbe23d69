// Stand-in for the translation server, which is outside this app: GET /translate?from=en&to=fr&q=...
// answers the text translated word by word from a small table; unknown words pass through.
// Run: java stubs/TranslateServer.java [port]; it prints the port it listens on (0 picks a free one).
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslateServer {
    static final List<String> LANGUAGES = List.of("en", "fr", "de", "es");
    static final String[][] WORDS = {
        {"hello", "bonjour", "hallo", "hola"},
        {"friend", "ami", "freund", "amigo"},
        {"thanks", "merci", "danke", "gracias"},
        {"yes", "oui", "ja", "sí"},
        {"no", "non", "nein", "no"},
        {"water", "eau", "wasser", "agua"},
    };

    static String translate(String text, int from, int to) {
        StringBuilder out = new StringBuilder();
        for (String word : text.split(" ")) {
            String translated = word;
            for (String[] row : WORDS) {
                if (from >= 0 && to >= 0 && row[from].equalsIgnoreCase(word)) translated = row[to];
            }
            out.append(out.length() > 0 ? " " : "").append(translated);
        }
        return out.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/translate", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            byte[] body = translate(query.getOrDefault("q", ""), LANGUAGES.indexOf(query.get("from")),
                LANGUAGES.indexOf(query.get("to"))).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }
}
