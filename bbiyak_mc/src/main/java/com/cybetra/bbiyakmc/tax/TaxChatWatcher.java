package com.cybetra.bbiyakmc.tax;

import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Watches incoming chat lines for the bank confirmation messages
 * and emits a {@link TaxConfig.PendingDeposit} into {@link TaxIngestQueue}.
 *
 * Expected lines:
 * {@code 마을 은행에 N 골드를 입금했습니다} or
 * {@code 마을 은행에서 N 골드를 출금했습니다} — both are reported as the
 * local player's own move.
 *
 * <p>Deposits and withdrawals are tagged as {@code kind=deposit} /
 * {@code kind=withdraw}.</p>
 */
@Environment(EnvType.CLIENT)
public final class TaxChatWatcher {

    /**
     * Both patterns are anchored and used with lookingAt, so trailing text such as a "(N)" counter
     * still matches.
     */
    private static final Pattern DEPOSIT =
            Pattern.compile("^마을\\s*은행에\\s+([\\d,]+)\\s*골드를\\s*입금\\s*했습니다");
    private static final Pattern WITHDRAW =
            Pattern.compile("^마을\\s*은행에서\\s+([\\d,]+)\\s*골드를\\s*출금\\s*했습니다");

    /** Upper bound for a single reported amount, so unrelated chat numbers
     *  can't slip through. */
    private static final long MAX_AMOUNT = 2_000_000_000L;

    private TaxChatWatcher() {}

    public static void register() {
        ClientReceiveMessageEvents.GAME.register(TaxChatWatcher::onGameMessage);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The counter cache is cleared on every join or disconnect, even for servers that are
            // not tracked.
            ChatText.resetCompactCache();
            if (!isTargetServer(client)) return;
            TaxIngestQueue.flush();
            TaxReminder.onJoin();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ChatText.resetCompactCache();
            TaxReminder.onDisconnect();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!TaxConfig.get().enabled) return;
            if (client.field_1687 == null) return;
            if (!isTargetServer(client)) return;
            TaxIngestQueue.tick();
            TaxReminder.tick();
        });
    }

    private static void onGameMessage(class_2561 message, boolean overlay) {
        // Overlay messages are ignored; only chat lines are parsed.
        if (overlay) return;
        TaxConfig cfg = TaxConfig.get();
        if (!cfg.enabled) return;
        class_310 client = class_310.method_1551();
        if (!isTargetServer(client)) return;

        String raw = ChatText.normalize(message.getString());
        // Leading tags and symbols are stripped first so the anchored patterns can match lines
        // with prefixes.
        String normalized = ChatText.stripLeadingDecoration(raw);

        String kind = "deposit";
        // The withdraw pattern is tried first; a deposit match keeps the default kind.
        Matcher m = WITHDRAW.matcher(normalized);
        if (m.lookingAt()) {
            kind = "withdraw";
        } else {
            m = DEPOSIT.matcher(normalized);
            if (!m.lookingAt()) return;
        }

        String selfName = TaxIdentity.selfUsername();
        if (selfName.isEmpty()) {
            TaxLog.warn("본인 계정명을 알 수 없어 보고 생략: " + normalized);
            return;
        }

        long amount;
        try {
            // "1,234" parses as 1234. A digit run too long for a long fails here and is skipped.
            amount = Long.parseLong(m.group(1).replace(",", ""));
        } catch (NumberFormatException ex) {
            TaxLog.warn("금액 파싱 실패: " + normalized);
            return;
        }
        if (amount <= 0 || amount > MAX_AMOUNT) {
            TaxLog.warn("금액 범위 밖: " + amount);
            return;
        }

        // Compactor: identical messages arrive as "(N)" counters; the delta is
        // the real number of moves this line represents.
        int delta = ChatText.compactDelta(normalized);
        // A delta of 0 means this counter value was already reported.
        if (delta <= 0) return;
        // This cannot overflow a long, since 2e9 × Integer.MAX_VALUE is about 4.3e18.
        long total = amount * delta;
        if (total > MAX_AMOUNT) {
            TaxLog.warn("합산 금액 범위 밖: " + total);
            return;
        }

        TaxLog.debug("본인 " + (kind.equals("withdraw") ? "출금" : "입금") + " 감지: " + total);
        // total is at most 2,000,000,000, so the int cast fits below 2,147,483,647. The nonce is a
        // UUID with its dashes removed.
        TaxIngestQueue.enqueue(new TaxConfig.PendingDeposit(
                selfName, (int) total, kind, UUID.randomUUID().toString().replace("-", ""),
                Instant.now().toString(), System.currentTimeMillis()));
    }

    /** Restricts ingest to multiplayer servers whose address contains the configured filter. */
    private static boolean isTargetServer(class_310 client) {
        if (client.method_1542()) return false;
        class_642 entry = client.method_1558();
        if (entry == null) return false;
        String filter = TaxConfig.get().serverHostContains;
        // A blank or null filter matches any multiplayer server entry; the match is
        // case-insensitive.
        if (filter == null || filter.isBlank()) return true;
        String haystack = entry.field_3761 == null ? "" : entry.field_3761.toLowerCase(Locale.ROOT);
        return haystack.contains(filter.toLowerCase(Locale.ROOT));
    }
}
