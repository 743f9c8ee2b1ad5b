// Stand-in for the servers the app calls (terms config, offer feed and images, conversion
// tracker): serves the data files under stubs/server/www on loopback and records each request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInServer implements HttpHandler {
    /** The system properties the app reads its server addresses from. */
    public static final String[] SETTINGS = {"terms.server", "offers.feed.server", "offers.conversion.server"};

    private final HttpServer server;
    private final File root;
    /** Each request as "METHOD path?query body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts on a free loopback port and points the app's server settings at it. */
    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer(new File(System.getProperty("standin.root", "stubs/server/www")));
        for (String setting : SETTINGS) {
            System.setProperty(setting, standIn.url());
        }
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), "UTF-8");
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
        File file = new File(root, path).getCanonicalFile();
        if (file.isDirectory()) {
            file = new File(file, "index.json");
        }
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "application/json");
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
