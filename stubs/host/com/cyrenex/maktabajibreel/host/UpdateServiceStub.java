package com.cyrenex.maktabajibreel.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the update service, which can't be had here: an HTTP server on 127.0.0.1 that
 * answers GET base/category/v, author/v, publisher/v, deleted/v and book/v with the rows of a
 * catalogue file whose RowVersion is above v, books in RowVersion order and in batches, so that
 * the app pages through them. The catalogue file holds the arrays "category", "author",
 * "publisher", "deleted" and "book" with the fields the app reads.
 */
public class UpdateServiceStub {
    public static final int BOOK_BATCH = 2;
    private static final String[][] RESULTS = {{"category", "UpdatedCategoriesResult"},
            {"author", "UpdatedAuthorsResult"}, {"publisher", "UpdatedPublishersResult"},
            {"deleted", "GetDeletedResult"}, {"book", "UpdatedBooksResult"}};

    private final HttpServer server;
    private final JSONObject catalogue;
    /** The paths asked for, in order, such as "book/0". */
    public final List<String> requests = new ArrayList<>();

    public UpdateServiceStub(Path catalogueFile) throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(catalogueFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update/", this::answer);
        server.start();
    }

    /** The base address the app's ServiceURL setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/update/".length()).split("/");
        int status = 404;
        byte[] body = new byte[0];
        try {
            String kind = parts[0];
            int version = Integer.parseInt(parts[1]);
            for (String[] result : RESULTS) {
                if (result[0].equals(kind)) {
                    synchronized (requests) {
                        requests.add(kind + "/" + version);
                    }
                    JSONObject answer = new JSONObject().put(result[1], rowsAbove(kind, version));
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                    status = 200;
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONArray rowsAbove(String kind, int version) throws Exception {
        JSONArray all = catalogue.optJSONArray(kind);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("RowVersion") > version) {
                rows.add(all.getJSONObject(i));
            }
        }
        rows.sort((a, b) -> Integer.compare(a.optInt("RowVersion"), b.optInt("RowVersion")));
        if ("book".equals(kind) && rows.size() > BOOK_BATCH) {
            rows = rows.subList(0, BOOK_BATCH);
        }
        return new JSONArray(rows);
    }
}
