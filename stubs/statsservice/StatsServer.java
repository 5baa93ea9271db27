// Stand-in for the app's stats service, the maker's server, which can't be had here (see README).
package statsservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Serves a folder on this machine's loopback address. GET or POST /macros/s/ID/exec answers one
 * Base64 line of the folder's file ID, or 404 when there is none; what is posted is kept in
 * posts. Any path under /store/ answers the file store.html as it is.
 *
 * Start it alone with: java -cp target/classes statsservice.StatsServer FOLDER [PORT]
 */
public class StatsServer {

    /**
     * One body posted to a script id.
     */
    public static class Post {
        public final String scriptId;
        public final String body;

        Post(String scriptId, String body) {
            this.scriptId = scriptId;
            this.body = body;
        }
    }

    public final File folder;
    public final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public StatsServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] reply = null;
        if (parts.length == 5 && parts[1].equals("macros") && parts[2].equals("s") && parts[4].equals("exec")) {
            String scriptId = parts[3];
            if (exchange.getRequestMethod().equals("POST")) {
                posts.add(new Post(scriptId, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            File file = new File(folder, scriptId);
            if (file.isFile()) {
                reply = (Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) + "\n").getBytes(StandardCharsets.US_ASCII);
            }
        } else if (parts.length > 1 && parts[1].equals("store")) {
            File file = new File(folder, "store.html");
            if (file.isFile()) {
                reply = Files.readAllBytes(file.toPath());
            }
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        StatsServer server = new StatsServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Stats service stand-in serving " + args[0] + " on http://127.0.0.1:" + server.getPort() + "/");
    }
}
