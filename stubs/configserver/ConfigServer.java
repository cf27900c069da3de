/*
 * Stand-in for the app's remote config server (the real one can't be had here), on the JDK's HTTP
 * server. GET .../apptg.php answers {"data":{"config":"<config JSON>"}} whose "zl" is the entries
 * array as a string, or "nu11" when there are none; GET .../appup.php?id=I&index=K adds one to
 * zlUseCount[K] of entry I. The entries come from the JSON file given at the start.
 *
 * By hand: java -cp <classes and gson> configserver.ConfigServer ENTRIES.json [PORT]
 */
package configserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ConfigServer {
    private final JsonArray entries;
    private final HttpServer server;

    /** Port 0 takes a free one. */
    public ConfigServer(File entriesFile, int port) throws IOException {
        entries = JsonParser.parseString(new String(Files.readAllBytes(entriesFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getAppUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apptg.php";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body;
        if (path.endsWith("/apptg.php")) {
            JsonObject config = new JsonObject();
            config.addProperty("zl", entries.size() == 0 ? "nu11" : entries.toString());
            JsonObject data = new JsonObject();
            data.addProperty("config", config.toString());
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            body = answer.toString();
        } else if (path.endsWith("/appup.php")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
            try {
                JsonArray useCount = entries.get(Integer.parseInt(query.get("id"))).getAsJsonObject()
                        .getAsJsonArray("zlUseCount");
                int index = Integer.parseInt(query.get("index"));
                useCount.set(index, new JsonPrimitive(useCount.get(index).getAsInt() + 1));
                body = "{\"code\":1}";
            } catch (RuntimeException e) {
                code = 400;
                body = "{\"code\":0}";
            }
        } else {
            code = 404;
            body = "{\"code\":0}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ConfigServer server = new ConfigServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8686);
        System.out.println("config at " + server.getAppUrl());
    }
}
