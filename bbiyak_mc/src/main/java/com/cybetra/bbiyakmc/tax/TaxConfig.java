package com.cybetra.bbiyakmc.tax;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * 세금 시스템 설정 및 보류 입금 큐.
 *
 * <p>감지된 입금/출금은 {@code pending} 에 쌓였다가 백엔드로 전송되며,
 * 전송에 성공한 항목만 큐에서 제거된다.
 *
 * <p>위치: {@code <gameDir>/config/bbiyak_mc_tax.json}.
 */
@Environment(EnvType.CLIENT)
public final class TaxConfig {

    /**
     * The same pretty-printing Gson both reads and writes the file, so a hand edit and a rewrite
     * use one format.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("bbiyak_mc_tax.json");

    // 백엔드 기본 URL 과 공유 secret 의 번들 기본값.
    private static final String API_URL = "https://api.tax-backend.example";
    private static final String BUNDLED_SECRET = "YOUR_SHARED_SECRET";

    /** 기능 마스터 스위치. */
    public boolean enabled = true;
    /** 백엔드 base url. 기본값 사용. */
    public String backendUrl = API_URL;
    /** 백엔드 공유 secret. 기본값 사용. */
    public String secret = BUNDLED_SECRET;
    /** 이 문자열이 포함된 호스트에서만 동작. 비어있으면 항상 시도. */
    public String serverHostContains = "";
    /** 미납 안내 재알림 주기 (분). 기본 60 = 1시간. {@literal <=}0 이면 재알림 끔. */
    public int reminderIntervalMinutes = 60;
    /** 은행 수수료 % (기본 5). */
    public int bankFeePercent = 5;

    /** 아직 백엔드 전송이 완료되지 않은 보류 입금. */
    public List<PendingDeposit> pending = new ArrayList<>();

    /**
     * 보류 항목 1건.
     *
     * <p>{@code kind} 필드:
     * <ul>
     *   <li>{@code "deposit"} — 입금 (default).</li>
     *   <li>{@code "withdraw"} — 출금.</li>
     * </ul>
     * null 이거나 알 수 없는 값은 default("deposit")로 처리.
     */
    @Environment(EnvType.CLIENT)
    public static final class PendingDeposit {
        public String playerName;
        public int amount;
        public String nonce;
        public String occurredAt;
        /** "deposit" | "withdraw". 누락 시 default = "deposit". */
        public String kind;
        /** 큐 진입 시각 (epoch ms). 24시간 경과 시 자동 폐기 + 사용자 안내. */
        public long queuedAt;

        /**
         * Gson can instantiate through this constructor; fields missing from the JSON keep Java
         * defaults, so queuedAt becomes 0.
         */
        public PendingDeposit() {}

        public PendingDeposit(String playerName, int amount, String kind,
                              String nonce, String occurredAt, long queuedAt) {
            this.playerName = playerName;
            this.amount = amount;
            this.kind = kind;
            this.nonce = nonce;
            this.occurredAt = occurredAt;
            this.queuedAt = queuedAt;
        }

        /**
         * Exact, case-sensitive match: "WITHDRAW", null or any other value all count as "deposit".
         */
        public String kindOrDefault() {
            return "withdraw".equals(kind) ? "withdraw" : "deposit";
        }
    }

    /**
     * One shared instance per process; the queue and the reminder mutate it in place and persist
     * it through save().
     */
    private static TaxConfig instance;

    /**
     * Loads lazily on first call. Synchronized so two threads can't build two instances and
     * overwrite each other's pending list.
     */
    public static synchronized TaxConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static TaxConfig load() {
        // Any read or parse failure falls through to a fresh default config; the unreadable file
        // is first moved aside, pending entries included, so that save does not overwrite it.
        if (Files.exists(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH)) {
                TaxConfig cfg = GSON.fromJson(reader, TaxConfig.class);
                if (cfg != null) {
                    // A JSON file without "pending", or with null, would otherwise hand callers a
                    // null list.
                    if (cfg.pending == null) cfg.pending = new ArrayList<>();
                    // 누락된 기본값 보강:
                    //   backendUrl: 누락/빈값은 기본 URL 로, 끝의 '/' 는 제거.
                    //   secret: 누락/빈값은 번들된 기본값으로 채움.
                    if (cfg.backendUrl == null || cfg.backendUrl.isBlank()) {
                        cfg.backendUrl = API_URL;
                    }
                    while (cfg.backendUrl.endsWith("/")) {
                        cfg.backendUrl = cfg.backendUrl.substring(0, cfg.backendUrl.length() - 1);
                    }
                    if (cfg.secret == null || cfg.secret.isBlank()) cfg.secret = BUNDLED_SECRET;
                    if (cfg.serverHostContains == null) cfg.serverHostContains = "";
                    // 수수료 범위 방어 — 0~99 외엔 기본값으로 회귀.
                    if (cfg.bankFeePercent < 0 || cfg.bankFeePercent >= 100) {
                        cfg.bankFeePercent = 5;
                    }
                    // Writes the normalized values back, so the file always shows the effective
                    // settings.
                    cfg.save();  // 기본값 채워진 상태로 다시 저장
                    return cfg;
                }
            } catch (Exception ex) {
                // fall through → defaults
                Path kept = PATH.resolveSibling(PATH.getFileName() + ".broken-" + System.currentTimeMillis());
                try {
                    Files.move(PATH, kept);
                    TaxLog.warn("설정 파일을 읽지 못해 " + kept.getFileName() + " 로 보관: " + ex);
                } catch (IOException moveFailed) {
                    TaxLog.warn("설정 파일을 읽지도 보관하지도 못함: " + ex + " / " + moveFailed);
                }
            }
        }
        TaxConfig cfg = new TaxConfig();
        cfg.save();
        return cfg;
    }

    /**
     * Write errors are swallowed; the in-memory state stays current, but the file may lag behind
     * it.
     */
    public synchronized void save() {
        try (Writer writer = Files.newBufferedWriter(PATH)) {
            GSON.toJson(this, writer);
        } catch (IOException ignored) {}
    }
}
