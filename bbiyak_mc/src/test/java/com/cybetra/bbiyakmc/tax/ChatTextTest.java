/*
 * These tests cover ChatText's chat clean-up helpers. The clean-up folds raw messages to plain
 * text and strips leading tags before a name. compactDelta counts how many new repeats a compacted
 * message stands for.
 */
package com.cybetra.bbiyakmc.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChatTextTest {

    @Test
    void normalizeDropsColourCodesAndPrivateGlyphsFoldsWidthAndSpaces() {
        assertEquals("마을 은행에 1,000 골드", ChatText.normalize("\u00a7a마을\uE001  은행에\t１,０００ \u00a7l골드 "));
        assertEquals("", ChatText.normalize(null));
    }

    @Test
    void stripLeadingDecorationPeelsTagsAndSymbolsUntilANameCharacter() {
        assertEquals("닉네임 님", ChatText.stripLeadingDecoration("[VIP] (돌)[x] ★ 닉네임 님"));
        // An underscore counts as a name character, so peeling stops there.
        assertEquals("_name", ChatText.stripLeadingDecoration("»  _name"));
        assertEquals("", ChatText.stripLeadingDecoration("[only tag] ★"));
    }

    @Test
    void compactDeltaCountsOnlyNewRepeatsAndRestartsWhenTheCounterDrops() {
        // compactDelta keeps a shared cache across calls, so it is cleared first to make the
        // counts below independent of other tests.
        ChatText.resetCompactCache();
        assertEquals(1, ChatText.compactDelta("msg"));
        assertEquals(1, ChatText.compactDelta("msg (2)"));
        // Either bracket style is read as the counter: going from 2 to 4 adds 2, and a repeated 4
        // adds 0.
        assertEquals(2, ChatText.compactDelta("msg [4]"));
        assertEquals(0, ChatText.compactDelta("msg (4)"));
        // A counter lower than the last one seen is taken as a fresh run, so its full value
        // counts.
        assertEquals(2, ChatText.compactDelta("msg (2)"));
        // A non-numeric tail is part of the text, not a counter.
        assertEquals(1, ChatText.compactDelta("msg (VIP)"));
        ChatText.resetCompactCache();
        assertEquals(3, ChatText.compactDelta("msg (3)"));
    }
}
