// Stand-in for the promo host the code names, www.gamehost.example (AIFBase's DefaultURL, a promo file's NETHOST and
// ARTHOST): a small working replacement that serves a folder's files over HTTP on the loopback address, each at its
// path under the folder (/nethost/config.txt is <folder>/nethost/config.txt), and 404 for anything else.
// Run: java -cp target/classes example.gamehost.PromoHost <folder> [port, 80 when left out]
package example.gamehost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PromoHost {
    private final HttpServer server;

    public PromoHost(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                // -1 sends an empty body with its length; 0 would mean "length unknown" here.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new PromoHost(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
    }
}
