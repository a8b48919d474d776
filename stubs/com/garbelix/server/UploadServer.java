/*
 * Stand-in for the maker's upload server, which can't be reached from here: a small local HTTP
 * server (the JDK's com.sun.net.httpserver) answering the SDK's upload addresses. It parses the
 * multipart body, stores each file and answers {"code":1,"msg":"","data":{"url","aid","item_id"}}
 * with the stored file's address. The LiveChat token address issues a token and an upload_url on
 * this server, whose parts upload accepts only that token. The example and the tests start it.
 */
package com.garbelix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServer {

    /** One request as the server read it: header names in lower case, form fields, files by part name. */
    public static class Request {
        public final String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        Request(String path) {
            this.path = path;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final AtomicInteger nextAid = new AtomicInteger(1);
    private final Path storage;
    private HttpServer server;

    public UploadServer() throws IOException {
        storage = Files.createTempDirectory("upload-server");
    }

    /** Starts on a free port of 127.0.0.1. */
    public UploadServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[]{"/api/tsh/upload", "/api/live-chat/upload", "/api/community/upload",
                "/api/resource/upload"}) {
            server.createContext(path, exchange -> upload(exchange, false));
        }
        server.createContext("/api/live-chat/upload-token", this::token);
        server.createContext("/api/live-chat/upload-parts", exchange -> upload(exchange, true));
        server.createContext("/files/", this::file);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bytes stored under the name at the end of a reply's url. */
    public byte[] getStoredFile(String name) throws IOException {
        return Files.readAllBytes(storage.resolve(name));
    }

    private void upload(HttpExchange exchange, boolean byToken) throws IOException {
        Request request = read(exchange);
        if (byToken && !tokens.contains(request.fields.get("upload_token"))) {
            reply(exchange, 0, "invalid upload_token", new JSONObject());
            return;
        }
        if (request.files.isEmpty()) {
            reply(exchange, 0, "no file", new JSONObject());
            return;
        }
        String url = "";
        for (byte[] bytes : request.files.values()) {
            String name = UUID.randomUUID().toString();
            Files.write(storage.resolve(name), bytes);
            url = getBaseUrl() + "/files/" + name;
        }
        reply(exchange, 1, "", json("url", url, "aid", nextAid.getAndIncrement(),
                "item_id", request.fields.containsKey("item_id") ? request.fields.get("item_id") : ""));
    }

    private void token(HttpExchange exchange) throws IOException {
        Request request = read(exchange);
        String channel = request.fields.get("channel_identify");
        if (channel == null || channel.isEmpty()) {
            reply(exchange, 0, "channel_identify is required", new JSONObject());
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        reply(exchange, 1, "", json("token", token, "upload_url", getBaseUrl() + "/api/live-chat/upload-parts"));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path path = storage.resolve(name).normalize();
        if (!path.startsWith(storage) || !Files.isRegularFile(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(path);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = request.headers.getOrDefault("content-type", "");
        int at = contentType.indexOf("boundary=");
        if (at >= 0) {
            parseMultipart(body, ("--" + contentType.substring(at + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1), request);
        }
        requests.add(request);
        return request;
    }

    /** Splits the body at each boundary; a part with a filename is a file, the others are fields. */
    private static void parseMultipart(byte[] body, byte[] boundary, Request request) {
        List<Integer> starts = new ArrayList<>();
        for (int i = indexOf(body, boundary, 0); i >= 0; i = indexOf(body, boundary, i + boundary.length)) {
            starts.add(i);
        }
        for (int n = 0; n + 1 < starts.size(); n++) {
            int from = starts.get(n) + boundary.length + 2;
            int to = starts.get(n + 1) - 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headEnd < 0 || headEnd > to) {
                continue;
            }
            String head = new String(body, from, headEnd - from, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, to);
            String name = attribute(head, "name");
            if (attribute(head, "filename") != null) {
                request.files.put(name, content);
            } else {
                request.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String key) {
        int at = head.indexOf(" " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    private static void reply(HttpExchange exchange, int code, String msg, JSONObject data) throws IOException {
        byte[] bytes = json("code", code, "msg", msg, "data", data).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
