/*
 * Moves detected bank records from the pending list stored in TaxConfig to the backend in batches
 * and reports the outcome in chat. enqueue appends and saves a record, then tries a send at once;
 * tick counts down a fixed interval, drops records older than a day, then tries again. flush
 * copies the queue, sends the copy with the player's UUID, and on success removes every sent nonce
 * before report turns the applied and skipped lists into messages. The class monitor guards the
 * shared pending list against the reply callback, and inFlight keeps only one send outstanding.
 */
package com.cybetra.bbiyakmc.tax;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 디스크 보류큐 → 백엔드 주기적 일괄 전송.
 *
 * <p>입금 감지 직후 즉시 enqueue + 1회 시도. 전송 실패 시 큐에 남겨두고
 * 다음 주기에 재시도. 성공 회신의 {@code applied} / {@code skipped} 항목은
 * 사용자에게 결과를 안내한다.
 */
@Environment(EnvType.CLIENT)
final class TaxIngestQueue {

    private TaxIngestQueue() {}

    // 600틱 = 30초 주기.
    private static final int FLUSH_INTERVAL_TICKS = 600;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, measured from each record's queuedAt.
     */
    private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

    /**
     * Set just before a send and cleared in the reply callback, so enqueue or tick calls during a
     * send return without sending.
     */
    private static volatile boolean inFlight = false;
    /**
     * Starts at the full interval, so the first periodic flush comes 600 ticks after class load.
     * Only tick touches it.
     */
    private static int cooldown = FLUSH_INTERVAL_TICKS;

    /** 감지한 입금 1건을 큐로. 즉시 1회 플러시 시도. */
    static void enqueue(TaxConfig.PendingDeposit deposit) {
        TaxConfig cfg = TaxConfig.get();
        synchronized (TaxIngestQueue.class) {
            // Adding and saving under the lock keeps the reply callback's removals from
            // interleaving with this write.
            cfg.pending.add(deposit);
            cfg.save();
        }
        // If a send is already outstanding, this returns at once and the new record waits for the
        // next tick.
        flush();
    }

    /** 주기 틱. 주기마다 만료 항목 정리 후 1회 플러시 시도. */
    static void tick() {
        // Pre-decrement: starting from 600, the first 599 calls return here and the 600th runs the
        // purge and flush.
        if (--cooldown > 0) return;
        cooldown = FLUSH_INTERVAL_TICKS;
        purgeExpired();
        flush();
    }

    /** 큐 진입 후 24시간 지난 항목 폐기 + 관리자 수동 등록이 필요함을 알린다. */
    private static void purgeExpired() {
        TaxConfig cfg = TaxConfig.get();
        long now = System.currentTimeMillis();
        synchronized (TaxIngestQueue.class) {
            int before = cfg.pending.size();
            // A record with queuedAt 0 is dropped at now 86,400,001 but kept at exactly
            // 86,400,000.
            cfg.pending.removeIf(p -> now - p.queuedAt > MAX_AGE_MS);
            int dropped = before - cfg.pending.size();
            if (dropped > 0) {
                cfg.save();
                TaxLog.warn(dropped + "건이 24시간 내 전송되지 못해 폐기됨 — 수동 등록 필요");
                // warn reaches only the console log; this error line is the one the player sees in
                // chat.
                TaxLog.error("마을 은행 기록 "
                        + dropped + "건을 서버에 반영하지 못했습니다. 관리자에게 수동 등록을 요청하세요.");
            }
        }
    }

    static void flush() {
        if (inFlight) return;
        String reporter = TaxIdentity.selfUuidHex();
        // With no session UUID nothing is sent and the queue stays as it is.
        if (reporter.isEmpty()) return;

        TaxConfig cfg = TaxConfig.get();
        List<TaxConfig.PendingDeposit> batch;
        synchronized (TaxIngestQueue.class) {
            if (cfg.pending.isEmpty()) return;
            // Records enqueued while the send is running are not in this copy, so they stay queued
            // for a later flush.
            batch = new ArrayList<>(cfg.pending);
        }

        inFlight = true;
        TaxBackendClient.sendDeposits(reporter, batch).thenAccept(result -> {
            inFlight = false;
            // On failure every record stays queued and is retried on the next tick or enqueue.
            if (!result.ok() || result.body() == null) {
                TaxLog.warn("전송 실패 (" + batch.size() + "건 대기) — " + result.error());
                return;
            }
            // 전송한 nonce 는 모두 큐에서 제거 후 결과 보고.
            synchronized (TaxIngestQueue.class) {
                for (TaxConfig.PendingDeposit sent : batch) {
                    // Matching is by nonce, so every queued entry sharing a sent nonce is removed,
                    // whether the server applied or skipped it. Entries with a null nonce are
                    // never removed here and leave only through the 24-hour purge.
                    cfg.pending.removeIf(p -> p.nonce != null && p.nonce.equals(sent.nonce));
                }
                cfg.save();
            }
            report(result.body());
        });
    }

    private static void report(JsonObject body) {
        // Without due_amount, deposit lines show only the running total and no target.
        int due = body.has("due_amount") ? body.get("due_amount").getAsInt() : 0;

        for (JsonElement el : array(body, "applied")) {
            JsonObject item = el.getAsJsonObject();
            int amount = optInt(item, "amount");
            // Withdrawals show the raw amount with commas, while deposits go through
            // TaxAmounts.grossText.
            if ("withdraw".equals(optString(item, "kind"))) {
                int treasury = optInt(item, "treasury");
                TaxLog.success("금고 출금 " + comma(amount) + "골드 기록됨 (잔액 " + comma(treasury) + ")");
                TaxLog.info("출금 사유는 앱에서 관리자가 입력합니다.");
            } else {
                int total = optInt(item, "total");
                boolean paid = item.has("is_now_paid") && item.get("is_now_paid").getAsBoolean();
                String progress = due > 0
                        ? " (누적 " + TaxAmounts.grossText(total) + "/" + TaxAmounts.grossText(due) + ")"
                        : " (누적 " + TaxAmounts.grossText(total) + ")";
                TaxLog.success("세금 " + TaxAmounts.grossText(amount) + "골드 반영됨" + progress);
                if (paid) TaxLog.success("이번 주 세금 납부 완료!");
            }
        }
        for (JsonElement el : array(body, "skipped")) {
            JsonObject item = el.getAsJsonObject();
            int amount = optInt(item, "amount");
            String reason = item.has("reason") ? item.get("reason").getAsString() : "";
            boolean isWithdraw = "withdraw".equals(optString(item, "kind"));
            // not_reporter 와 중복은 알림 없이 디버그 로그만. 그 외 실패는 채팅으로 빨간 안내.
            if ("not_reporter".equals(reason) || "duplicate".equals(reason)) {
                TaxLog.debug("무시됨(" + reason + ") " + comma(amount));
                continue;
            }
            String label = isWithdraw ? "금고 출금 " : "세금 ";
            String shown = isWithdraw ? comma(amount) : TaxAmounts.grossText(amount);
            TaxLog.error(label + shown + "골드 자동 기록 실패 — "
                    + reasonText(reason));
        }
    }

    private static String reasonText(String reason) {
        // Known codes map to fixed text; an unknown code is shown as it came, and an empty one as
        // a generic reason.
        return switch (reason) {
            case "unknown_name" -> "닉네임 매핑이 없습니다. 관리자에게 등록을 요청하세요.";
            case "not_whitelisted" -> "화이트리스트에 없는 계정입니다.";
            case "not_member_for_week" -> "이번 주 마을 구성원이 아닙니다.";
            case "not_obligated" -> "세금 의무가 없는 등급입니다.";
            case "invalid_amount" -> "금액을 읽지 못했습니다.";
            default -> reason.isEmpty() ? "알 수 없는 사유" : reason;
        };
    }

    /**
     * A missing or non-array key gives an empty array, so the loops in report simply do nothing.
     */
    private static JsonArray array(JsonObject body, String key) {
        return body.has(key) && body.get(key).isJsonArray()
                ? body.getAsJsonArray(key)
                : new JsonArray();
    }

    /**
     * A missing key or a JSON null gives 0.
     */
    private static int optInt(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : 0;
    }

    /**
     * Package-private because TaxReminder reads week_label through it.
     */
    static String optString(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }

    /**
     * Locale.ROOT fixes comma grouping, e.g. 1234567 becomes "1,234,567".
     */
    private static String comma(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }
}
