/*
 * Periodically asks the backend for the player's tax status and prints a short chat notice when
 * the reply sets should_remind. tick runs a countdown whose length comes from
 * reminderIntervalMinutes, read again from the config object on every tick; onJoin arms it, and
 * onDisconnect disarms it and clears inFlight. When the countdown hits zero, check fetches the
 * status with the session UUID and shows due and paid amounts converted through
 * TaxAmounts.toGross.
 */
package com.cybetra.bbiyakmc.tax;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;

/**
 * 미납 안내 재알림 — 미납 여부만 조회해서 있으면 짧은 메시지.
 *
 * <p>타이머 기반 (분 단위) 상태 조회 → {@code should_remind}
 * 가 true 일 때만 채팅.
 */
@Environment(EnvType.CLIENT)
final class TaxReminder {

    // 20틱 = 1초이므로 (분 × 60 × 20) 틱 간격. tick hook 에서만 카운트다운.
    private static int cooldownTicks = -1;  // -1 = 카운트다운 미시작
    private static volatile boolean inFlight = false;

    private TaxReminder() {}

    private static int intervalTicks() {
        int minutes = TaxConfig.get().reminderIntervalMinutes;
        if (minutes <= 0) return 0;
        // At 20 ticks per second, the default 60 minutes gives 60 × 60 × 20 = 72,000 ticks.
        return minutes * 60 * 20;
    }

    /** 서버 접속 시 카운트다운 시작. 첫 체크는 한 interval 후에 나감. */
    static void onJoin() {
        int interval = intervalTicks();
        // A zero or negative interval leaves the countdown unarmed (-1).
        cooldownTicks = interval > 0 ? interval : -1;
    }

    static void onDisconnect() {
        cooldownTicks = -1;
        // Clearing inFlight lets a check start after reconnecting even if a reply from the last
        // session never arrived.
        inFlight = false;
    }

    static void tick() {
        int interval = intervalTicks();
        if (interval <= 0) {
            cooldownTicks = -1;
            return;
        }
        // If the countdown is unarmed, for example ticks before onJoin or after re-enabling, it
        // waits a full interval instead of checking at once.
        if (cooldownTicks < 0) {
            cooldownTicks = interval;
            return;
        }
        // With 72,000 ticks, the check runs on the 72,000th tick after arming, and the countdown
        // then restarts.
        if (--cooldownTicks > 0) return;
        cooldownTicks = interval;
        check();
    }

    private static void check() {
        if (inFlight) return;
        String uuid = TaxIdentity.selfUuidHex();
        if (uuid.isEmpty()) return;
        inFlight = true;
        TaxBackendClient.fetchStatus(uuid).thenAccept(result -> {
            inFlight = false;
            if (!result.ok() || result.body() == null) {
                TaxLog.debug("납부 상태 조회 실패 — " + result.error());
                return;
            }
            JsonObject body = result.body();
            // A missing or null should_remind counts as false, so nothing is shown.
            if (!bool(body, "should_remind")) return;

            // 응답 금액을 gross 로 변환해 표시.
            int due = optInt(body, "due_amount");
            int paid = optInt(body, "paid_amount");
            String week = TaxIngestQueue.optString(body, "week_label");
            long dueGross = TaxAmounts.toGross(due);
            long paidGross = TaxAmounts.toGross(paid);
            TaxLog.chat("이번 주(" + week + ") 세금이 아직 미납입니다.", class_124.field_1061);
            // The branch uses the raw paid amount; only the displayed values are gross.
            if (paid > 0) {
                // The remainder is kept at least 1, so dueGross 1,000 with paidGross 1,200 shows
                // "1골드 남음" rather than zero or a negative number.
                long remainingGross = Math.max(1L, dueGross - paidGross);
                TaxLog.chat("  납부 " + comma(paidGross) + " / " + comma(dueGross)
                        + "골드 — " + comma(remainingGross) + "골드 남음", class_124.field_1054);
            } else {
                TaxLog.chat("  납부액 " + comma(dueGross) + "골드 — /마을 은행 입금", class_124.field_1054);
            }
        });
    }

    private static boolean bool(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).getAsBoolean();
    }

    private static int optInt(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : 0;
    }

    private static String comma(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }
}
