/*
 * Stand-in for the signage server the player talks to (DESIGN section 2); the real one cannot be had
 * here. It serves HTTPS on 127.0.0.1 from a data folder:
 *   state.json   the state of a paired TV; an entry's "size" is filled from its stored file and a
 *                "fetchedAt": null is stamped with the time of the answer
 *   paired.txt   the paired codes, one a line (an operator pairs a TV by adding its code)
 *   media/<id>   the stored media; news/<a>/<b> the news images
 *   events.log   the proof-of-play batches it took, one a line
 * Run: java stubs/server/PlayerServer.java <data dir> <port>  (from the project's root)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlayerServer {
    private static final Pattern MEDIA_ID = Pattern.compile("\"mediaId\"\\s*:\\s*\"([a-f0-9]{32})\"");
    private static final Pattern FETCHED_AT = Pattern.compile("\"fetchedAt\"\\s*:\\s*null");
    private final Path data;
    private final HttpsServer http;

    public PlayerServer(Path data, int port) throws Exception {
        this.data = data;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/server/server.p12"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try { handle(exchange); } catch (Exception e) { send(exchange, 500, "{}".getBytes()); } finally { exchange.close(); }
        });
    }

    public PlayerServer start() { http.start(); return this; }
    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        PlayerServer server = new PlayerServer(Path.of(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:" + server.port());
    }

    /** The pairing code of a token, computed as the player computes it. */
    static String binding(String token) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))).substring(0, 24);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) { send(exchange, 401, "{}".getBytes()); return; }
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        Matcher news = Pattern.compile("/news-image/([a-f0-9]{32})/([a-f0-9]{64})").matcher(path);
        if (path.equals("/api/player") && !post) {
            Path paired = data.resolve("paired.txt");
            String code = binding(auth.substring(7));
            boolean known = Files.exists(paired) && Files.readAllLines(paired).stream().anyMatch(line -> line.trim().equals(code));
            send(exchange, 200, (known ? state() : "{\"paired\": false}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/events") && post) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            long accepted = Pattern.compile("\"eventId\"").matcher(body).results().count();
            Files.writeString(data.resolve("events.log"), body.replace('\n', ' ') + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(exchange, 200, ("{\"accepted\": " + accepted + "}").getBytes());
        } else if (path.matches("/media/[a-f0-9]{32}")) file(exchange, data.resolve("media").resolve(path.substring(7)));
        else if (news.matches()) file(exchange, data.resolve("news").resolve(news.group(1)).resolve(news.group(2)));
        else send(exchange, 404, "{}".getBytes());
    }

    private String state() throws IOException {
        Matcher entry = MEDIA_ID.matcher(Files.readString(data.resolve("state.json")));
        StringBuilder out = new StringBuilder();
        while (entry.find()) {
            Path stored = data.resolve("media").resolve(entry.group(1));
            entry.appendReplacement(out, Files.exists(stored) ? "\"size\": " + Files.size(stored) + ", $0" : "$0");
        }
        return stamp(entry.appendTail(out).toString());
    }

    private static String stamp(String json) { return FETCHED_AT.matcher(json).replaceAll("\"fetchedAt\": " + System.currentTimeMillis()); }

    private static void file(HttpExchange exchange, Path path) throws IOException {
        if (!Files.isRegularFile(path)) { send(exchange, 404, "{}".getBytes()); return; }
        byte[] bytes = Files.readAllBytes(path);
        send(exchange, 200, bytes.length > 0 && bytes[0] == '{' ? stamp(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8) : bytes);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
