package com.cybetra.bbiyakmc;

import static com.cybetra.bbiyakmc.StartupTest.CREATED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybetra.bbiyakmc.client.PhoneLayout;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The phone in a 1280x720 window at GUI scale 2: the screen hole is x 254..386, y 65..294. */
class PhoneScreenTest {
    private JcefServer jcef;
    private Game game;

    @BeforeEach
    void startReady() throws Exception {
        new StartupTest().cleanGameDirectory();
        jcef = new JcefServer();
        jcef.publish(JcefServer.MIRROR_ARCHIVE, null);
        game = StartupTest.start(jcef);
        game.await(CREATED);
    }

    @AfterEach
    void stopServer() {
        jcef.close();
    }

    private void open() throws Exception {
        game.command("join a.example");
        game.command("key V");
        game.tick();
    }

    @Test
    void vOpensOnePhoneOnlyInAWorldWithPressesKeptUntilThen() throws Exception {
        for (int i = 0; i < 3; i++) game.command("key V");
        game.ticks(3);
        assertTrue(game.frameText().isEmpty(), "no phone without a world");
        game.command("join a.example");
        game.tick();
        assertTrue(game.frameText().contains("🔄"));
        assertEquals(1, game.count("[browser] setFocus true"));
        game.command("key ESCAPE");
        game.ticks(3);
        assertTrue(game.frameText().isEmpty(), "the other presses of that tick opened no second phone");
    }

    @Test
    void thePaintedBrowserFillsTheScreenHole() throws Exception {
        open();
        assertEquals(0xFFF2F4F8, game.frame().getRGB(2 * 320, 2 * 200), "the browser's page in the hole");
        assertEquals(0xFF000000, game.frame().getRGB(2 * 250, 2 * 200), "nothing of it left of the hole");
    }

    @Test
    void mouseInTheHoleReachesTheBrowserInItsPixels() throws Exception {
        open();
        game.command("click 320 180");
        game.command("move 330 190");
        game.command("scroll 320 180 -1");
        game.command("click 100 100");
        game.command("move 253 100");
        String out = game.output();
        assertTrue(out.contains("[browser] mousePress 132,230 button 0"), out);
        assertTrue(out.contains("[browser] mouseRelease 132,230 button 0"), out);
        assertTrue(out.contains("[browser] mouseMove 152,250"), out);
        assertTrue(out.contains("[browser] mouseWheel 132,230 amount -1.0"), out);
        assertEquals(1, game.count("mousePress"));
        assertEquals(1, game.count("mouseMove"));
    }

    @Test
    void keysReachThePageAndEscapeOnlyPutsThePhoneAway() throws Exception {
        open();
        game.command("key A");
        game.command("key V");
        game.command("type hi");
        assertTrue(game.output().contains("[browser] keyPress 65 scan 0 mods 0"));
        assertTrue(game.output().contains("[browser] keyRelease 65 scan 0 mods 0"));
        assertTrue(game.output().contains("[browser] keyPress 86 scan 0 mods 0"), "V goes to the page too");
        assertTrue(game.output().contains("[browser] keyTyped 'h' mods 0\n[browser] keyTyped 'i' mods 0"));
        game.command("key ESCAPE");
        game.tick();
        assertTrue(game.output().contains("[browser] keyPress 256"));
        assertTrue(game.output().contains("[browser] setFocus false"));
        assertTrue(game.frameText().isEmpty());
        game.command("key V");
        game.tick();
        assertTrue(game.frameText().contains("🔄"));
        assertEquals(2, game.count("[browser] setFocus true"));
        assertFalse(game.output().contains("[browser] close"));
        assertEquals(1, game.count("[browser] created at"), "the same browser");
    }

    @Test
    void aResizePushesTheNewSizeOnce() throws Exception {
        open();
        game.command("resize 1600 900");
        game.tick();
        game.command("resize 1600 900");
        game.tick();
        assertEquals(1, game.count("[browser] resize 330x572"), game.output());
        game.command("click 400 225");
        assertTrue(game.output().contains("[browser] mousePress 166,286"), "mapped onto the new size");
    }

    @Test
    void theRestartGlyphMakesANewBrowser() throws Exception {
        open();
        PhoneLayout layout = PhoneLayout.compute(640, 360);
        int x = layout.spriteX + Math.round(996 * (layout.spriteWidth / 1536f)) - 8 - 16 + 5;
        int y = layout.spriteY + Math.round(78 * (layout.spriteHeight / 1152f)) + 8 + 3;
        game.command("click " + (x + 1) + " " + (y + 1));
        assertTrue(game.output().contains("[browser] close\n" + CREATED), game.output());
        assertFalse(game.output().contains("mousePress"));
        game.tick();
        assertEquals(2, game.count("[browser] setFocus true"));
        assertNotEquals(0xFF000000, game.frame().getRGB(2 * 320, 2 * 200));
    }
}
