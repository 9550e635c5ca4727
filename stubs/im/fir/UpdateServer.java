/*
 * Stand-in for the update server the settings screen asks for the latest version: every GET
 * under /api/v2/app/version/ answers with the current content of a release file (JSON with
 * version, versionShort, changelog and installUrl). Other paths answer 404.
 */
package im.fir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    private static final String PREFIX = "/api/v2/app/version/";

    /** Starts a server on port that serves releaseFile, and returns it. */
    public static HttpServer start(int port, final File releaseFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if (!path.startsWith(PREFIX)) {
                        send(exchange, 404, "text/plain", "not found\n".getBytes("UTF-8"));
                    } else if (!"GET".equals(exchange.getRequestMethod())) {
                        exchange.getResponseHeaders().set("Allow", "GET");
                        send(exchange, 405, "text/plain", "method not allowed\n".getBytes("UTF-8"));
                    } else {
                        byte[] body;
                        try {
                            body = Files.readAllBytes(releaseFile.toPath());
                        } catch (IOException e) {
                            send(exchange, 500, "text/plain",
                                    "cannot read release file\n".getBytes("UTF-8"));
                            return;
                        }
                        send(exchange, 200, "application/json; charset=utf-8", body);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Usage: UpdateServer PORT RELEASE_FILE */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: UpdateServer PORT RELEASE_FILE");
            System.exit(2);
        }
        File releaseFile = new File(args[1]);
        start(Integer.parseInt(args[0]), releaseFile);
        System.out.println("serving " + releaseFile + " on port " + args[0] + " under " + PREFIX);
    }
}
