/*
 * Stand-in for the update server the settings screen asks for the latest version: every GET
 * under /api/v2/app/version/ answers with the current content of a release file (JSON with
 * version, versionShort, changelog and installUrl). Other paths answer 404. It speaks HTTPS with
 * the key and certificate of the JVM's default key store (the javax.net.ssl.keyStore properties).
 */
package im.fir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class UpdateServer {

    private static final String PREFIX = "/api/v2/app/version/";

    /** Starts a server on port that serves releaseFile, and returns it. */
    public static HttpServer start(int port, final File releaseFile)
            throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    // Anything after the prefix, such as an app id, is ignored, and so is any
                    // query string, so every request gets the same release file.
                    if (!path.startsWith(PREFIX)) {
                        send(exchange, 404, "text/plain", "not found\n".getBytes("UTF-8"));
                    } else {
                        send(exchange, 200, "application/json; charset=utf-8",
                                Files.readAllBytes(releaseFile.toPath()));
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
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
