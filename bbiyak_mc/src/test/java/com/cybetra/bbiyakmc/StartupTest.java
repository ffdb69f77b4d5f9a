package com.cybetra.bbiyakmc;

import static com.cybetra.bbiyakmc.JcefServer.LIBRARY_ARCHIVE;
import static com.cybetra.bbiyakmc.JcefServer.MIRROR_ARCHIVE;
import static com.cybetra.bbiyakmc.JcefServer.PLATFORM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartupTest {
    static final UUID PLAYER = UUID.fromString("00000000-0000-4000-8000-000000000001");
    static final String CREATED = "[browser] created at https://app.webview.example/?embed=mcef";
    static final Path COMMIT = Game.DIR.resolve("bbiyak_mc-cache/aa20e50");

    @BeforeEach
    void cleanGameDirectory() throws Exception {
        Game.clean();
        Files.createDirectories(Game.DIR.resolve("config"));
        Files.writeString(Game.DIR.resolve("config/bbiyak_mc_tax.json"), "{\"backendUrl\": \"" + Game.DEAD + "\"}");
    }

    static Game start(JcefServer jcef) throws Exception {
        return new Game(jcef.url("/mirror/"), jcef.url("/mcef"), "Player", PLAYER);
    }

    @Test
    void startRunsTheEntrypointWhichRegistersTheKeyAndTheWatcherAndBeginsTheBrowser() throws Exception {
        Game game = new Game();
        assertTrue(game.output().contains("game started as Player"));
        assertNotEquals("IDLE", game.status());
        game.command("join a.example");
        game.command("key V");
        game.tick();
        assertTrue(game.frameText().contains("🔄"), "the phone is open");
        game.command("chat 마을 은행에 1,000 골드를 입금했습니다");
        assertTrue(Files.readString(Game.DIR.resolve("config/bbiyak_mc_tax.json")).contains("\"amount\": 1000"));
    }

    @Test
    void theMirrorDownloadReachesReadyAndTheNextStartDownloadsNothing() throws Exception {
        Files.createDirectories(Game.DIR.resolve("aa20e50"));
        try (JcefServer jcef = new JcefServer()) {
            jcef.publish(MIRROR_ARCHIVE, null);
            Game game = start(jcef);
            game.await(CREATED);
            assertEquals("READY", game.status());
            assertTrue(game.output().contains("user agent Mozilla/5.0"));
            assertTrue(game.output().contains("BBiYakMc/1.2.0"));
            assertTrue(Files.isRegularFile(COMMIT.resolve(PLATFORM + "/libjcef.so")));
            assertTrue(Files.isRegularFile(COMMIT.resolve(PLATFORM + ".tar.gz.sha256")));
            assertFalse(Files.exists(COMMIT.resolve(PLATFORM + ".tar.gz")));
            assertFalse(Files.exists(COMMIT.resolve(PLATFORM + ".tar.gz.sha256.mirror")));
            assertFalse(Files.exists(Game.DIR.resolve("aa20e50")), "the old cache in the game directory is removed");
            assertEquals(List.of(MIRROR_ARCHIVE + ".sha256", MIRROR_ARCHIVE), jcef.requests);

            jcef.requests.clear();
            start(jcef).await(CREATED);
            assertEquals(List.of(), jcef.requests);
        }
    }

    @Test
    void whenTheMirrorFailsTheLibraryDownloadTakesOver() throws Exception {
        for (String mirrorChecksum : new String[] {"0000", null}) {
            Game.clean();
            try (JcefServer jcef = new JcefServer()) {
                // A wrong checksum, then no mirror files at all.
                if (mirrorChecksum != null) jcef.publish(MIRROR_ARCHIVE, mirrorChecksum);
                jcef.publish(LIBRARY_ARCHIVE, null);
                Game game = start(jcef);
                game.await(CREATED);
                assertEquals("READY", game.status());
                assertTrue(jcef.requests.contains(LIBRARY_ARCHIVE));
                assertTrue(Files.isRegularFile(COMMIT.resolve(PLATFORM + "/libjcef.so")));
            }
        }
    }

    @Test
    void whenBothFailThePhoneShowsTheReasonAndRetryRecovers() throws Exception {
        try (JcefServer jcef = new JcefServer()) {
            Game game = start(jcef);
            game.until("FAILED", () -> game.status().equals("FAILED"));
            assertTrue(game.failureReason().contains("HTTP 404"), game.failureReason());
            assertFalse(Files.exists(COMMIT), "the partial download is cleared");

            game.command("join a.example");
            game.command("key V");
            game.tick();
            String panel = String.join(" ", game.frameText());
            assertTrue(panel.contains("Browser failed to start"), panel);
            assertTrue(panel.contains("HTTP 404"), panel);
            assertTrue(panel.contains("Check your connection and retry."), panel);
            assertTrue(panel.contains("Retry"), panel);

            jcef.publish(MIRROR_ARCHIVE, null);
            int[] button = find(game.frame(), 0xFF6F6F6F);
            game.command("click " + (button[0] / 2 + 2) + " " + (button[1] / 2 + 2));
            game.await(CREATED);
            assertEquals("READY", game.status());
        }
    }

    @Test
    void whileDownloadingThePhoneShowsProgressAndWhileInitialisingItsHeader() throws Exception {
        try (JcefServer jcef = new JcefServer()) {
            jcef.publish(MIRROR_ARCHIVE, null);
            jcef.hold = new CountDownLatch(1);
            Game game = start(jcef);
            game.command("join a.example");
            game.command("key V");
            game.until("half the archive", () -> game.frameText().contains("50%"));
            String text = String.join(" ", game.frameText());
            assertTrue(text.contains("Downloading browser…"), text);
            assertTrue(text.contains("Downloading Chromium (mirror)"), text);
            assertTrue(find(game.frame(), 0xFF4CC2FF) != null, "the progress bar's fill");

            jcef.hold.countDown();
            long end = System.currentTimeMillis() + 15_000;
            while (!game.status().equals("INITIALIZING") && System.currentTimeMillis() < end) Thread.sleep(5);
            game.command("screenshot " + Game.DIR.resolve("initialising.png"));
            assertTrue(game.frameText().contains("Starting browser…"), game.frameText().toString());
            game.await(CREATED);
        }
    }

    /** The first pixel of that colour, row by row, or null. */
    static int[] find(BufferedImage image, int argb) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) == argb) return new int[] {x, y};
            }
        }
        return null;
    }
}
