package com.cybetra.bbiyakmc.tax;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Normalizes chat text before parsing.
 * <ul>
 *   <li>Color codes and private-use glyphs stripped</li>
 *   <li>NFKC normalization for compatibility forms</li>
 *   <li>Whitespace collapsed</li>
 *   <li>Trailing ({@code (N)} or {@code [N]}) counter → multiplier</li>
 * </ul>
 * Compact mode collapses N repeats of an identical message into one line with
 * a trailing counter. {@link #compactDelta(String)} returns how many additions
 * a parsed message implies vs. the last seen count for the same text.
 */
@Environment(EnvType.CLIENT)
final class ChatText {

    /**
     * Removes the section sign together with the one character that follows it.
     */
    private static final Pattern COLOR_CODE = Pattern.compile("\u00a7.");
    /**
     * Covers BMP private use, supplementary private use planes 15 and 16, and U+A000 to U+A48F.
     */
    private static final Pattern PRIVATE_USE = Pattern.compile(
            "[\\uE000-\\uF8FF]|[\\x{F0000}-\\x{10FFFD}]|[\\uA000-\\uA48F]");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * Holds the last counter seen per message base; guarded by the class-level synchronized
     * methods, grows until reset.
     */
    private static final Map<String, Integer> COMPACT_CACHE = new HashMap<>();

    private ChatText() {}

    static String normalize(String raw) {
        if (raw == null) return "";
        String s = COLOR_CODE.matcher(raw).replaceAll("");
        s = PRIVATE_USE.matcher(s).replaceAll("");
        s = Normalizer.normalize(s, Normalizer.Form.NFKC);
        // Runs of whitespace become one space, e.g. "a \t b " gives "a b".
        s = WHITESPACE.matcher(s).replaceAll(" ").trim();
        return s;
    }

    /** Identity-matching key (NFKC, all space stripped, lowercase). */
    static String nameKey(String raw) {
        if (raw == null) return "";
        String s = COLOR_CODE.matcher(raw).replaceAll("");
        s = PRIVATE_USE.matcher(s).replaceAll("");
        s = Normalizer.normalize(s, Normalizer.Form.NFKC);
        // All whitespace is removed, so "Foo Bar" and "foobar" share a key.
        s = WHITESPACE.matcher(s).replaceAll("");
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Strips leading prefix decorations such as rank tags ({@code [Stone]},
     * {@code (VIP)}) and emoji/symbols, returning the plain nickname portion.
     * Stops at the first name character (Hangul / Latin / Han / digit /
     * underscore).
     */
    static String stripLeadingDecoration(String raw) {
        String s = raw == null ? "" : raw;
        // Repeatedly peel leading [...] / (...) tags then any leading
        // non-name characters (emoji, symbols, punctuation, whitespace). A <name> sender tag is
        // no decoration: its name stays, so another player's chat line keeps its sender.
        while (true) {
            // Repeats until nothing changes, e.g. "[VIP] ★ 닉네임" gives "닉네임".
            String before = s;
            s = LEADING_TAG.matcher(s).replaceAll("");
            int i = 0;
            while (i < s.length()) {
                int cp = s.codePointAt(i);
                if (Character.isWhitespace(cp)) { i += Character.charCount(cp); continue; }
                if (isNameChar(cp)) break;
                i += Character.charCount(cp);
            }
            s = i < s.length() ? s.substring(i) : "";
            if (s.equals(before)) break;
            if (s.isEmpty()) break;
        }
        return s.trim();
    }

    private static boolean isNameChar(int cp) {
        // Digits and underscore count as name characters, so a name starting with them is kept
        // whole.
        if (Character.isDigit(cp) || cp == '_') return true;
        if (!Character.isValidCodePoint(cp)) return false;
        Character.UnicodeScript script;
        try {
            script = Character.UnicodeScript.of(cp);
        } catch (IllegalArgumentException ex) {
            return false;
        }
        return script == Character.UnicodeScript.HANGUL
                || script == Character.UnicodeScript.LATIN
                || script == Character.UnicodeScript.HAN;
    }

    /**
     * One or more bracketed tags at the very start, with surrounding whitespace; brackets do not
     * nest.
     */
    private static final Pattern LEADING_TAG = Pattern.compile(
            "^\\s*(?:[\\[(][^\\])]*[\\])]\\s*)+");

    /**
     * Compact mode: returns the delta vs. the last seen count for the same
     * text (with counter stripped). First occurrence → 1. Updates the cache.
     */
    static synchronized int compactDelta(String normalized) {
        // Example sequence: "msg" gives 1, "msg (2)" gives 1, "msg (3)" gives 1, "msg (3)" again
        // gives 0, and "msg (2)" then gives 2.
        String trimmed = normalized.strip();
        int count = parseTrailingCount(trimmed);
        // No counter, or a non-positive one, counts as a single occurrence keyed by the whole
        // text.
        if (count <= 0) {
            COMPACT_CACHE.put(trimmed, 1);
            return 1;
        }
        String base = stripTrailingCount(trimmed);
        int prev = COMPACT_CACHE.getOrDefault(base, 0);
        if (count > prev) {
            COMPACT_CACHE.put(base, count);
            return count - prev;
        }
        if (count == prev) return 0;
        // Count went down: treat as a new chain
        COMPACT_CACHE.put(base, count);
        return count;
    }

    /** Clear compact cache (e.g. on server reconnect). */
    static synchronized void resetCompactCache() {
        COMPACT_CACHE.clear();
    }

    /**
     * Reads a trailing {@code (N)} or {@code [N]} tail without a regex.
     */
    private static int parseTrailingCount(String s) {
        int len = s.length();
        // "(1)" is the shortest possible counter.
        if (len < 3) return 0;
        char last = s.charAt(len - 1);
        char open;
        if (last == ')') open = '(';
        else if (last == ']') open = '[';
        else return 0;
        int start = s.lastIndexOf(open);
        if (start < 0) return 0;
        try {
            // Non-numeric contents such as "(VIP)" give 0, i.e. no counter.
            return Integer.parseInt(s.substring(start + 1, len - 1));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Called only after a positive count, so s has at least 3 chars.
     */
    private static String stripTrailingCount(String s) {
        int len = s.length();
        char last = s.charAt(len - 1);
        char open;
        if (last == ')') open = '(';
        else if (last == ']') open = '[';
        else return s;
        int start = s.lastIndexOf(open);
        // When the counter is the whole string, the text is returned as is.
        if (start <= 0) return s;
        return s.substring(0, start).stripTrailing();
    }
}
