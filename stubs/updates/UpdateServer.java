// Stand-in for the update server at https://updates.example, which can't be had here: serves the
// files of a folder over HTTPS with the certificate in stubs/updates/updates.p12 (the app's JVM
// trusts it through stubs/updates/trust.p12, and finds updates.example through stubs/hosts).
// Run: java stubs/updates/UpdateServer.java FOLDER [port]   (port 443, as the feed's URL implies)
package stubs.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer implements Closeable {
    private final HttpsServer server;
    private final Path folder;

    public UpdateServer(Path folder, int port) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/updates/updates.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = file.startsWith(folder) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Serving " + Path.of(args[0]).toAbsolutePath() + " as https://updates.example/");
    }
}
