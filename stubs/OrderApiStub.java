/*
 * Stand-in for the order API's notification endpoint that OrderFetcher reads:
 *   GET /api/order/notification?orderId=ID&format=json
 * It answers from the order data given to it (one JSON document per order id) and 404s any other
 * id. The app reaches it through the debug override file debug-order-api.txt in its external
 * files directory, which holds this server's base address.
 *
 * By hand: java stubs/OrderApiStub.java ORDERS_DIR [PORT]   (ORDERS_DIR holds ID.json files)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OrderApiStub {
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final HttpServer server;

    public OrderApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/order/notification", exchange -> {
            String id = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("orderId=")) id = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
            }
            String body = id == null ? null : orders.get(id);
            byte[] out = (body != null ? body : "{\"success\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body != null ? 200 : 404, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    /** Serves [json] as the order with this id. */
    public void put(String orderId, String json) { orders.put(orderId, json); }

    /** The base address to write into debug-order-api.txt. */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        OrderApiStub stub = new OrderApiStub(args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        try (var files = Files.list(Path.of(args[0]))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                if (name.endsWith(".json")) stub.put(name.substring(0, name.length() - 5), Files.readString(f));
            }
        }
        System.out.println("Order API stand-in at " + stub.baseUrl());
    }
}
