// Stand-in for the Norbevan API server, which can't be had here: a small working server on
// 127.0.0.1 and a free port that answers the paths NorbevanAccessor uses and keeps what it received
// for tests and the example to read. Requests other than /logs need a bearer token.
package com.norbevan.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NorbevanApiServer {
    private static final Pattern PART_PATH = Pattern.compile("/uploads/([^/]+)/parts/(\\d+)");

    /** Submission payloads, in the order received. */
    public final List<String> submissions = Collections.synchronizedList(new ArrayList<String>());
    /** Each completed upload's decoded bytes, by file name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Tracking batches, in the order received. */
    public final List<JSONObject> trackingBatches = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    /** How many requests were refused for want of a bearer token. */
    public final AtomicInteger refusedRequests = new AtomicInteger();

    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final HttpServer server;

    private static class Upload {
        final String fileName;
        final int partCount;
        final Map<Integer, String> parts = new TreeMap<>();

        Upload(String fileName, int partCount) {
            this.fileName = fileName;
            this.partCount = partCount;
        }
    }

    public NorbevanApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give as the system property norbevan.api.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(text);
            if (path.equals("/logs")) {
                logs.add(body.getString("logs"));
                respond(exchange, 200, "{}");
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
                refusedRequests.incrementAndGet();
                respond(exchange, 401, "{\"error\":\"no bearer token\"}");
            } else if (path.equals("/submissions")) {
                submissions.add(text);
                respond(exchange, 200, "{}");
            } else if (path.equals("/uploads")) {
                int fileSize = body.getInt("fileSize");
                int chunkSize = body.getInt("chunkSize");
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new Upload(body.getString("fileName"), (fileSize + chunkSize - 1) / chunkSize));
                respond(exchange, 200, new JSONObject().put("uploadId", uploadId).toString());
            } else if (path.equals("/tracking")) {
                trackingBatches.add(body);
                respond(exchange, 200, "{}");
            } else {
                Matcher part = PART_PATH.matcher(path);
                Upload upload = part.matches() ? uploads.get(part.group(1)) : null;
                if (upload == null) {
                    respond(exchange, 404, "{\"error\":\"not found\"}");
                    return;
                }
                synchronized (upload) {
                    upload.parts.put(Integer.parseInt(part.group(2)), body.getString("chunk"));
                    if (upload.parts.size() == upload.partCount) {
                        files.put(upload.fileName, Base64.getMimeDecoder().decode(String.join("", upload.parts.values())));
                    }
                }
                respond(exchange, 200, "{}");
            }
        } catch (JSONException | IllegalArgumentException e) {
            respond(exchange, 400, JSONObject.quote(e.toString()));
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
