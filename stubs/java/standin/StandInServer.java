// Stand-in for the servers the app calls (terms config, offer feed and images, conversion
// tracker): serves the data files under stubs/server/www on loopback, with "{server}" in them
// replaced by its own address, tracks conversions, and records each request.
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
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer implements HttpHandler {
    /** The system properties the app reads its server addresses from. */
    public static final String[] SETTINGS = {"terms.server", "offers.feed.server", "offers.conversion.server"};

    private final HttpServer server;
    private final File root;
    /** Each request as "METHOD path?query body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The conversion tracker's store events, as their query parameters. */
    private final List<Map<String, String>> storeEvents = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts on a free loopback port and points the app's server settings at it. */
    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer(new File(System.getProperty("standin.root", "stubs/server/www")));
        System.setProperty("terms.server", standIn.url());
        System.setProperty("offers.feed.server", standIn.url());
        System.setProperty("offers.conversion.server", standIn.url() + "/ConversionTracker/");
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
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), "UTF-8");
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
        if (path.startsWith("/ConversionTracker/")) {
            trackConversion(exchange, path.substring("/ConversionTracker/".length()), parameters(query));
            return;
        }
        File file = new File(root, path).getCanonicalFile();
        if (file.isDirectory()) {
            file = new File(file, "index.json");
        }
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "application/json", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".png")) {
            send(exchange, 200, "image/png", data);
        } else {
            send(exchange, 200, "application/json", new String(data, "UTF-8").replace("{server}", url()).getBytes("UTF-8"));
        }
    }

    /**
     * A store event records that a game (source) sent the device to another game's (target) store
     * page. A start event of a game is a conversion when a store event sent this device to it: the
     * answer names the source; otherwise it is 404.
     */
    private void trackConversion(HttpExchange exchange, String event, Map<String, String> parameters) throws IOException {
        if (event.equals("store")) {
            storeEvents.add(parameters);
            send(exchange, 200, "application/json", "\"stored\"".getBytes("UTF-8"));
            return;
        }
        if (event.equals("start")) {
            synchronized (storeEvents) {
                for (Map<String, String> store : storeEvents) {
                    if (store.get("deviceid").equals(parameters.get("deviceid")) && store.get("target").equals(parameters.get("bundleid"))) {
                        String answer = "{\"trackingId\": \"" + storeEvents.indexOf(store) + "\", \"sourceId\": \"" + store.get("source")
                                + "\", \"targetId\": \"" + store.get("target") + "\"}";
                        send(exchange, 200, "application/json", answer.getBytes("UTF-8"));
                        return;
                    }
                }
            }
        }
        send(exchange, 404, "application/json", new byte[0]);
    }

    private static Map<String, String> parameters(String query) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
