/*
 * Stand-in update server, for tests and tries on this machine: not the app's real update service.
 * It serves one folder. GET /update.json answers the metadata computed from the folder's files,
 * {"version", "shell", "html", "sha", "apk"}: version and shell from the page's
 * var APP_VERSION = '…' and var APP_SHELL = '…', sha the SHA-256 of the page, html and apk its
 * own URLs of index.html and update.apk, which answer their bytes. Anything else is 404.
 * Run: java stubs/UpdateServer.java [folder, default stubs/www] [port, default 8787]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    public static final int PORT = 8787;

    public static HttpServer start(Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            byte[] body = null;
            try {
                if (path.equals("/update.json")) body = meta(dir, base).getBytes(StandardCharsets.UTF_8);
                else if (path.equals("/index.html") || path.equals("/update.apk"))
                    body = Files.readAllBytes(dir.resolve(path.substring(1)));
            } catch (Exception e) { // a missing file
                body = null;
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String meta(Path dir, String base) throws Exception {
        byte[] page = Files.readAllBytes(dir.resolve("index.html"));
        String text = new String(page, StandardCharsets.UTF_8);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(page));
        return "{\"version\":\"" + field(text, "APP_VERSION") + "\",\"shell\":\"" + field(text, "APP_SHELL")
            + "\",\"html\":\"" + base + "index.html\",\"sha\":\"" + sha + "\",\"apk\":\"" + base + "update.apk\"}";
    }

    private static String field(String page, String name) {
        Matcher m = Pattern.compile("var " + name + " = '([^']*)'").matcher(page);
        return m.find() ? m.group(1) : "";
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs/www");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        start(dir, port);
        System.out.println("update server: http://127.0.0.1:" + port + "/update.json serving " + dir);
    }
}
