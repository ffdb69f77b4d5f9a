/*
 * Builds requests for two backend endpoints and runs them asynchronously on one shared HttpClient,
 * turning every outcome into a Result. fetchStatus sends a GET with the player uuid as a query
 * parameter. sendDeposits serializes pending deposits into an events array next to reporter_uuid
 * and POSTs it as JSON. Both read backendUrl and secret from TaxConfig on each call. send folds
 * bad statuses, unparseable bodies and transport failures into an error string, so callers check
 * ok() instead of handling exceptional completion.
 */
package com.cybetra.bbiyakmc.tax;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Async HTTP client for the backend MC endpoints. Requests carry the
 * configured secret in the {@code X-Mod-Secret} header.
 */
@Environment(EnvType.CLIENT)
final class TaxBackendClient {

    /**
     * One client is reused for all requests; its 10-second connect timeout is separate from the
     * 15-second timeout set on each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private TaxBackendClient() {}

    /** Result of an HTTP exchange. Errors set {@code error} non-null. */
    @Environment(EnvType.CLIENT)
    record Result(JsonObject body, String error) {
        /**
         * True only when no error was recorded, which happens only for a 200 response whose body
         * parsed as a JSON object.
         */
        boolean ok() { return error == null; }
    }

    /** GET /tax/mc-status, sent asynchronously. */
    static CompletableFuture<Result> fetchStatus(String uuid) {
        TaxConfig cfg = TaxConfig.get();
        // The uuid is URL-encoded as UTF-8 so reserved characters cannot break the query string.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(cfg.backendUrl + "/tax/mc-status?uuid=" +
                        URLEncoder.encode(uuid, StandardCharsets.UTF_8)))
                .header("X-Mod-Secret", cfg.secret)
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();
        return send(req);
    }

    /** POST /tax/mc-bank with a batch of pending events. */
    static CompletableFuture<Result> sendDeposits(String reporterUuid,
                                                  List<TaxConfig.PendingDeposit> events) {
        TaxConfig cfg = TaxConfig.get();
        JsonArray arr = new JsonArray();
        for (TaxConfig.PendingDeposit e : events) {
            JsonObject o = new JsonObject();
            o.addProperty("player_name", e.playerName);
            o.addProperty("amount", e.amount);
            o.addProperty("kind", e.kindOrDefault());
            // Null nonce and occurred_at become empty strings, so every event object carries all
            // five keys.
            o.addProperty("nonce", e.nonce == null ? "" : e.nonce);
            o.addProperty("occurred_at", e.occurredAt == null ? "" : e.occurredAt);
            arr.add(o);
        }
        JsonObject body = new JsonObject();
        body.addProperty("reporter_uuid", reporterUuid);
        body.add("events", arr);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(cfg.backendUrl + "/tax/mc-bank"))
                .header("Content-Type", "application/json")
                .header("X-Mod-Secret", cfg.secret)
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return send(req);
    }

    /**
     * Only status 200 counts as success, so any other 2xx code still yields an error. Transport
     * failures reach exceptionally, and a null exception message is replaced by a fixed fallback
     * text.
     */
    private static CompletableFuture<Result> send(HttpRequest req) {
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(resp -> {
                    if (resp.statusCode() != 200) {
                        return new Result(null, "HTTP " + resp.statusCode() + ": " + trim(resp.body()));
                    }
                    try {
                        JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                        return new Result(o, null);
                    } catch (Exception ex) {
                        return new Result(null, "응답 파싱 실패: " + trim(resp.body()));
                    }
                })
                .exceptionally(ex -> new Result(null,
                        ex.getMessage() == null ? "네트워크 오류" : ex.getMessage()));
    }

    /**
     * A 250-character body becomes its first 200 characters plus an ellipsis; 200 or fewer pass
     * unchanged, and null gives an empty string.
     */
    private static String trim(String s) {
        if (s == null) return "";
        return s.length() > 200 ? s.substring(0, 200) + "…" : s;
    }
}
