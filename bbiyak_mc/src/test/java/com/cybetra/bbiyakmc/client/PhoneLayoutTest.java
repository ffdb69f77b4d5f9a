/*
 * These tests pin down PhoneLayout's geometry for a fixed window size. They check where the
 * phone's screen hole sits and how big the phone sprite is drawn. They also check how GUI mouse
 * positions inside the hole map to browser pixels.
 */
package com.cybetra.bbiyakmc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PhoneLayoutTest {

    @Test
    void computeSizesTheScreenByWidthOrFallsBackToHeight() {
        // 640x360 takes the width-based size, since a height of 229 is under the 88% cap of 316.8.
        PhoneLayout wide = PhoneLayout.compute(640, 360);
        assertEquals(132, wide.screenWidth);
        assertEquals(229, wide.screenHeight);
        assertEquals(254, wide.screenX);
        // The hole is centred: screenX = (640 - 132) / 2 = 254, and screenY = (360 - 229) / 2 =
        // 65.5, kept as 65.
        assertEquals(65, wide.screenY);
        assertEquals(464, wide.spriteWidth);
        assertEquals(346, wide.spriteHeight);
        // The sprite is placed so the hole falls 539 source pixels in from its left, scaled by
        // 464/1536.
        assertEquals(254 - Math.round(539 * (464 / 1536f)), wide.spriteX);

        // A short window caps the screen at 88% of its height and derives the width from it.
        PhoneLayout tall = PhoneLayout.compute(1000, 300);
        assertEquals(264, tall.screenHeight);
        assertEquals(152, tall.screenWidth);
        // (300 - 264) / 2 = 18: the capped screen is still centred vertically.
        assertEquals(18, tall.screenY);
    }

    @Test
    void screenHitTestAndMouseMappingUseTheHoleOnly() {
        PhoneLayout layout = PhoneLayout.compute(640, 360);
        assertTrue(layout.containsScreen(254, 65));
        // The right edge (254 + 132) and the row above the top (64) fall outside, while the
        // top-left corner counts as inside.
        assertFalse(layout.containsScreen(254 + 132, 100));
        assertFalse(layout.containsScreen(300, 64));
        assertEquals(0, layout.browserMouseX(254, 264));
        // 66 GUI pixels into a 132-wide hole is halfway across, so for a browser 264 pixels wide
        // it maps to 132; likewise 114.5 / 229 * 458 = 229.
        assertEquals(132, layout.browserMouseX(254 + 66, 264));
        assertEquals(229, layout.browserMouseY(65 + 114.5, 458));
        assertEquals(264, layout.browserPixelWidth(2.0));
    }
}
