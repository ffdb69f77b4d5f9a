package com.cybetra.bbiyakmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import taxbackend.TaxBackendServer;

class TaxHelperTest {
    static final Path CONFIG = Game.DIR.resolve("config/bbiyak_mc_tax.json");
    static final String DEPOSIT = "chat 마을 은행에 1,000 골드를 입금했습니다";

    private TaxBackendServer backend;

    @BeforeEach
    void startBackend() throws Exception {
        Game.clean();
        Files.createDirectories(CONFIG.getParent());
        backend = new TaxBackendServer(0, "s3cret", 1000, Map.of("Player", StartupTest.PLAYER.toString()));
    }

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    /** Starts the game with the config file's fields; the backend stand-in and its secret unless given. */
    private Game start(String player, String fields) throws Exception {
        String url = "http://127.0.0.1:" + backend.port() + "/";
        Files.writeString(CONFIG, "{\"backendUrl\": \"" + url + "\", \"secret\": \"s3cret\"" + fields + "}");
        return new Game(Game.DEAD, Game.DEAD, player, StartupTest.PLAYER);
    }

    private static JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    private static int pending() throws Exception {
        return config().getAsJsonArray("pending").size();
    }

    private void restartBackend(String secret) throws Exception {
        int port = backend.port();
        backend.stop();
        backend = new TaxBackendServer(port, secret, 1000, Map.of("Player", StartupTest.PLAYER.toString()));
    }

    @Test
    void bankLinesAreSentAndTheAnswerIsReportedInChat() throws Exception {
        Game game = start("Player", "");
        game.command("join a.example");
        game.command("chat §6[촌장] ★ 마을 은행에 1,000 골드를 입금했습니다");
        game.await("[chat green] [쁘약] 세금 1,053골드 반영됨 (누적 1,053/1,053)");
        game.await("[chat green] [쁘약] 이번 주 세금 납부 완료!");
        game.command(DEPOSIT + " (2)");
        game.await("(누적 2,105/1,053)");
        game.command(DEPOSIT + " (2)");
        game.command("chat 마을 은행에서 500 골드를 출금했습니다");
        game.await("[chat green] [쁘약] 금고 출금 500골드 기록됨 (잔액 1,500)");
        assertTrue(game.output().contains("[chat yellow] [쁘약] 출금 사유는 앱에서 관리자가 입력합니다."));
        assertFalse(game.output().contains("(누적 3,158"), "a repeated counter is not sent again");
        assertEquals(0, pending());
    }

    @Test
    void skipsAreShownInRedButNotReporterOnlyLogged() throws Exception {
        backend.stop();
        backend = new TaxBackendServer(0, "s3cret", 1000, Map.of("Player", UUID.randomUUID().toString()));
        Game game = start("Player", "");
        game.command("join a.example");
        game.command(DEPOSIT);
        game.until("the answer", () -> pendingNow() == 0);
        game.ticks(5);
        assertFalse(game.output().contains("[chat"), game.output());

        Game stranger = start("Stranger", "");
        stranger.command("join a.example");
        stranger.command(DEPOSIT);
        stranger.await("[chat red] [쁘약] 세금 1,053골드 자동 기록 실패 — 닉네임 매핑이 없습니다. 관리자에게 등록을 요청하세요.");
    }

    @Test
    void whatDoesNotQualifyIsNotQueued() throws Exception {
        backend.stop();
        Game game = start("Player", "");
        game.command("join");
        game.command(DEPOSIT);
        game.command("leave");
        game.command("join a.example");
        game.command("overlay 마을 은행에 1,000 골드를 입금했습니다");
        game.command("chat 마을 은행에 3,000,000,000 골드를 입금했습니다");
        game.command("chat 마을 은행에 0 골드를 입금했습니다");
        game.command("chat <Steve> 마을 은행에 1,000 골드를 입금했습니다");
        game.tick();
        assertEquals(0, pending());

        Game disabled = start("Player", ", \"enabled\": false");
        disabled.command("join a.example");
        disabled.command(DEPOSIT);
        assertEquals(0, pending());
        Game filtered = start("Player", ", \"serverHostContains\": \"Play.Example\"");
        filtered.command("join a.example");
        filtered.command(DEPOSIT);
        assertEquals(0, pending());
        filtered.command("join mc.play.example.net");
        filtered.command(DEPOSIT);
        assertEquals(1, pending());
    }

    @Test
    void aFailedSendStaysQueuedUntilTheBackendAnswers() throws Exception {
        restartBackend("other");
        Game game = start("Player", "");
        game.command("join a.example");
        game.command(DEPOSIT);
        game.ticks(600);
        Thread.sleep(300);
        assertEquals(1, pending(), "a wrong secret keeps the entry");

        backend.stop();
        game.command(DEPOSIT);
        Thread.sleep(300);
        assertEquals(2, pending(), "so does a backend that is down");

        restartBackend("s3cret");
        game.command("leave");
        game.command("join a.example");
        game.await("(누적 2,105/1,053)");
        assertEquals(0, pending());

        backend.stop();
        game.command(DEPOSIT);
        Thread.sleep(300);
        restartBackend("s3cret");
        game.ticks(600);
        // The restarted backend's ledger starts empty, so the total starts over.
        game.until("the periodic send", () -> game.count("(누적 1,053/1,053)") == 2);
    }

    @Test
    void anEntryQueuedOverADayAgoIsDropped() throws Exception {
        backend.stop();
        long old = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        Game game = start("Player", ", \"pending\": [{\"playerName\": \"Player\", \"amount\": 100, \"kind\": \"deposit\", "
                + "\"nonce\": \"n1\", \"occurredAt\": \"x\", \"queuedAt\": " + old + "}]");
        game.command("join a.example");
        game.ticks(600);
        game.await("[chat red] [쁘약] 마을 은행 기록 1건을 서버에 반영하지 못했습니다. 관리자에게 수동 등록을 요청하세요.");
        assertEquals(0, pending());
    }

    @Test
    void theReminderComesEveryIntervalWhileUnpaidAndLeavingResetsIt() throws Exception {
        Game game = start("Player", ", \"reminderIntervalMinutes\": 1");
        game.command("join a.example");
        game.ticks(1200);
        game.await("세금이 아직 미납입니다.");
        game.await("[chat yellow] [쁘약]   납부액 1,053골드 — /마을 은행 입금");
        assertTrue(game.output().contains("[chat red] [쁘약] 이번 주("));

        game.command("chat 마을 은행에 500 골드를 입금했습니다");
        game.await("(누적 526/1,053)");
        game.ticks(600);
        game.command("leave");
        game.command("join a.example");
        game.ticks(700);
        Thread.sleep(300);
        game.tick();
        assertFalse(game.output().contains("골드 남음"), "leaving restarted the countdown");
        game.ticks(500);
        game.await("[chat yellow] [쁘약]   납부 526 / 1,053골드 — 527골드 남음");

        Game off = start("Player", ", \"reminderIntervalMinutes\": 0");
        off.command("join a.example");
        off.ticks(1300);
        Thread.sleep(300);
        off.tick();
        assertFalse(off.output().contains("미납"));
    }

    @Test
    void theConfigFileIsCompletedAndAnUnreadableOneIsKeptAsideForTheDefaults() throws Exception {
        Files.writeString(CONFIG, "{\"backendUrl\": \"http://127.0.0.1:5//\", \"bankFeePercent\": 150}");
        new Game().tick();
        JsonObject config = config();
        assertEquals("http://127.0.0.1:5", config.get("backendUrl").getAsString());
        assertEquals(5, config.get("bankFeePercent").getAsInt());
        assertEquals("YOUR_SHARED_SECRET", config.get("secret").getAsString());
        assertEquals(60, config.get("reminderIntervalMinutes").getAsInt());
        assertTrue(config.get("enabled").getAsBoolean());
        assertEquals(0, pending());

        String partial = "{\"pending\": [{\"playerName\": \"Player\", \"amount\": 100";
        Files.writeString(CONFIG, partial);
        new Game().tick();
        assertEquals("https://api.tax-backend.example", config().get("backendUrl").getAsString());
        try (Stream<Path> files = Files.list(CONFIG.getParent())) {
            Path kept = files.filter(file -> file.getFileName().toString().startsWith("bbiyak_mc_tax.json.broken-"))
                    .findFirst().orElseThrow();
            assertEquals(partial, Files.readString(kept), "the unreadable file is kept, pending entries and all");
        }
    }

    /** The pending count, or -1 while the mod's reply thread is still rewriting the file. */
    private static int pendingNow() {
        try {
            return pending();
        } catch (Exception e) {
            return -1;
        }
    }
}
