// Stand-in for the tax backend (an outside server): POST /tax/mc-bank and GET /tax/mc-status on 127.0.0.1, with an
// in-memory ledger of members, the weekly due amount, deposits per member per week, the treasury and seen nonces.
// Start: TaxBackendServer <port> <secret> <weekly due> <name=uuid>...
package taxbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TaxBackendServer {
    private final HttpServer server;
    private final String secret;
    private final long weeklyDue;
    /** Member name key (lower case) to UUID (32 hex digits, lower case). */
    private final Map<String, String> members = new HashMap<>();
    /** "uuid week" to the amount deposited that week. */
    private final Map<String, Long> deposits = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private long treasury;

    public TaxBackendServer(int port, String secret, long weeklyDue, Map<String, String> members) throws IOException {
        this.secret = secret;
        this.weeklyDue = weeklyDue;
        members.forEach((name, uuid) -> this.members.put(name.toLowerCase(Locale.ROOT), uuidKey(uuid)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tax/mc-bank", exchange -> answer(exchange, "POST"));
        server.createContext("/tax/mc-status", exchange -> answer(exchange, "GET"));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> members = new HashMap<>();
        for (int i = 3; i < args.length; i++) members.put(args[i].split("=")[0], args[i].split("=")[1]);
        TaxBackendServer server = new TaxBackendServer(Integer.parseInt(args[0]), args[1], Long.parseLong(args[2]), members);
        System.out.println("tax backend on http://127.0.0.1:" + server.port());
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static String uuidKey(String uuid) { return uuid.replace("-", "").toLowerCase(Locale.ROOT); }

    private static String week() {
        LocalDate today = LocalDate.now();
        return today.get(IsoFields.WEEK_BASED_YEAR) + "-W" + today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    private void answer(HttpExchange exchange, String method) throws IOException {
        int status = 200;
        String body;
        try {
            if (!secret.equals(exchange.getRequestHeaders().getFirst("X-Mod-Secret"))) {
                status = 401;
                body = "{\"error\":\"bad secret\"}";
            } else if (!method.equals(exchange.getRequestMethod())) {
                status = 405;
                body = "{\"error\":\"method\"}";
            } else if (method.equals("POST")) {
                try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    body = bank(JsonParser.parseReader(in).getAsJsonObject()).toString();
                }
            } else {
                String query = exchange.getRequestURI().getRawQuery();
                body = status(query == null ? "" : URLDecoder.decode(query.replaceFirst("^uuid=", ""), StandardCharsets.UTF_8)).toString();
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject bank(JsonObject request) {
        String reporter = uuidKey(request.get("reporter_uuid").getAsString());
        JsonArray applied = new JsonArray();
        JsonArray skipped = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            long amount = event.get("amount").getAsLong();
            String kind = event.get("kind").getAsString();
            String member = members.get(event.get("player_name").getAsString().toLowerCase(Locale.ROOT));
            String reason = !nonces.add(event.get("nonce").getAsString()) ? "duplicate"
                    : amount <= 0 ? "invalid_amount"
                    : member == null ? "unknown_name"
                    : !member.equals(reporter) ? "not_reporter"
                    : null;
            JsonObject item = new JsonObject();
            item.addProperty("amount", amount);
            item.addProperty("kind", kind);
            if (reason != null) {
                item.addProperty("reason", reason);
                skipped.add(item);
            } else if (kind.equals("withdraw")) {
                treasury -= amount;
                item.addProperty("treasury", treasury);
                applied.add(item);
            } else {
                treasury += amount;
                String key = member + " " + week();
                long before = deposits.getOrDefault(key, 0L);
                deposits.put(key, before + amount);
                item.addProperty("total", before + amount);
                item.addProperty("is_now_paid", before < weeklyDue && before + amount >= weeklyDue);
                applied.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("due_amount", weeklyDue);
        answer.add("applied", applied);
        answer.add("skipped", skipped);
        return answer;
    }

    private synchronized JsonObject status(String uuid) {
        boolean member = members.containsValue(uuidKey(uuid));
        long paid = deposits.getOrDefault(uuidKey(uuid) + " " + week(), 0L);
        JsonObject answer = new JsonObject();
        answer.addProperty("should_remind", member && paid < weeklyDue);
        answer.addProperty("due_amount", weeklyDue);
        answer.addProperty("paid_amount", paid);
        answer.addProperty("week_label", week());
        return answer;
    }
}
