// A stand-in for the delivery API server, which can't be had here. It answers
// GET /ediopen/api.php?action=get_delivery_with_member&id=ID from the delivery records in a folder,
// one JSON file a record, named by its id (stubs/deliveries/ID.json): {"success":true,"data":{…}}
// for a known id, {"success":false} for anything else. Other paths get 404.
// Start it from the project's root: java stubs/deliveryapi/DeliveryApiStub.java [port]
package deliveryapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class DeliveryApiStub {
    private DeliveryApiStub() {}

    /** Serves the records in the folder records on this machine's port (0 takes a free one). */
    public static HttpServer start(int port, Path records) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ediopen/api.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            String id = query.getOrDefault("id", "");
            // Only plain ids name a file, so an id can't reach outside the folder.
            Path record = records.resolve(id + ".json");
            String body = "get_delivery_with_member".equals(query.get("action"))
                    && id.matches("[A-Za-z0-9_-]+") && Files.isRegularFile(record)
                    ? "{\"success\":true,\"data\":" + Files.readString(record) + "}"
                    : "{\"success\":false}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Path.of("stubs", "deliveries"));
        System.out.println("Delivery API stand-in at http://localhost:" + server.getAddress().getPort()
                + "/ediopen/api.php?action=get_delivery_with_member&id=");
    }
}
