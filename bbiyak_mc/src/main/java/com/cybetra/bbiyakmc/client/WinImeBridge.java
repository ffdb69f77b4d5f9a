package com.cybetra.bbiyakmc.client;

import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFWNativeWin32;

/**
 * Windows IME bridge for Minecraft's GLFW input.
 *
 * <p>This bridge subclasses the window's {@code WndProc} via
 * {@code SetWindowLongPtr(GWLP_WNDPROC, ...)}, captures the IME messages
 * (WM_IME_SETCONTEXT / _STARTCOMPOSITION / _COMPOSITION / _ENDCOMPOSITION)
 * and forwards composition text to the listener as "preedit", "commit" and
 * "cancel" events. While active, {@code WM_IME_COMPOSITION} and the
 * start/end composition messages are consumed instead of being passed to
 * the original window procedure.</p>
 *
 * <p>This class is only active on Windows. On other platforms {@link #install}
 * is a no-op and listeners remain idle.</p>
 */
@Environment(EnvType.CLIENT)
public final class WinImeBridge {

    /** GUI-level callback. preedit/commit deliver UTF-16 strings (may contain
     * surrogate pairs). */
    @Environment(EnvType.CLIENT)
    public interface Listener {
        /**
         * cursor is a UTF-16 index into text, equal to text.length() when the IME gives no
         * position.
         */
        void onPreedit(String text, int cursor);
        void onCommit(String text);
        /**
         * Called when a composition ends without a non-empty commit.
         */
        void onCancel();
    }

    // ------------------------ Win32 constants ------------------------
    private static final int GWLP_WNDPROC          = -4;
    private static final int WM_IME_STARTCOMPOSITION = 0x010D;
    private static final int WM_IME_ENDCOMPOSITION   = 0x010E;
    private static final int WM_IME_COMPOSITION      = 0x010F;
    private static final int WM_IME_SETCONTEXT       = 0x0281;

    private static final int GCS_COMPSTR      = 0x0008;
    private static final int GCS_CURSORPOS    = 0x0080;
    private static final int GCS_RESULTSTR    = 0x0800;

    private static final int IACE_DEFAULT     = 0x0010;
    private static final int IME_CMODE_NATIVE = 0x0001;
    private static final int IME_CMODE_ALPHANUMERIC = 0x0000;

    /** Singleton lifecycle (one per client). */
    private static volatile WinImeBridge instance;

    private final WinDef.HWND hwnd;
    private final Imm32 imm;
    private final User32Ex user32;
    private final BaseTSD.LONG_PTR originalProc;
    /**
     * Kept in a field so the JNA callback stays strongly reachable for as long as the window
     * procedure points at it. If it were collected, native code would call into freed memory.
     */
    private final WndProc wndProc;

    private volatile boolean active;
    private volatile Listener listener;

    /** Track composition state so we can detect compositions that end without a commit. */
    private boolean composing;
    private boolean committedThisComposition;

    private WinImeBridge(WinDef.HWND hwnd) {
        this.hwnd = hwnd;
        this.imm = Imm32.INSTANCE;
        this.user32 = User32Ex.INSTANCE;
        this.wndProc = this::handleMessage;
        // SetWindowLongPtr returns the previous window procedure. Every message the bridge does
        // not consume is forwarded to it.
        this.originalProc = user32.SetWindowLongPtr(hwnd, GWLP_WNDPROC, wndProc);
    }

    /** Install on the current Minecraft window. Idempotent. */
    public static synchronized void install() {
        // Together with synchronized this makes install idempotent. A failed install leaves
        // instance null, so a later call tries again.
        if (instance != null) return;
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return;
        try {
            long glfw = class_310.method_1551().method_22683().method_4490();
            long hwndLong = GLFWNativeWin32.glfwGetWin32Window(glfw);
            // A zero handle means there is no native window yet; nothing is installed and the call
            // can be retried.
            if (hwndLong == 0L) return;
            WinDef.HWND hwnd = new WinDef.HWND(Pointer.createConstant(hwndLong));
            instance = new WinImeBridge(hwnd);
        } catch (Throwable t) {
            // Bridge is an enhancement — never crash the client over it.
            System.out.println("[BBiYakMc] IME bridge install failed: " + t);
        }
    }

    /**
     * Null when install was never called, ran on another OS, or failed.
     */
    public static WinImeBridge get() { return instance; }

    /** Enable or disable IME interception. When disabled, IME messages are
     * forwarded to the original wndproc unchanged and the IME is switched to
     * alphanumeric mode. When enabled we additionally force the IME to Korean
     * Hangul composition mode. */
    public void setActive(boolean active) {
        // Only transitions do work, so repeated calls do not keep toggling the IME mode.
        if (this.active == active) return;
        this.active = active;
        try {
            if (active) {
                Pointer ctx = imm.ImmGetContext(hwnd);
                // Every ImmGetContext must be paired with ImmReleaseContext. Here the context is
                // only probed, then released.
                if (ctx == null) {
                    // No per-window IME context yet — associate the default one.
                    imm.ImmAssociateContextEx(hwnd, null, IACE_DEFAULT);
                } else {
                    imm.ImmReleaseContext(hwnd, ctx);
                }
                // Runs after the default context is associated, since applyKoreanMode returns
                // early when the window has no context.
                applyKoreanMode();
            } else {
                setAlphanumericMode();
                // Cleared so that a later WM_IME_ENDCOMPOSITION, arriving while inactive, cannot
                // later be treated as an uncommitted composition.
                composing = false;
            }
        } catch (Throwable t) {
            System.out.println("[BBiYakMc] IME setActive(" + active + ") failed: " + t);
        }
    }

    /**
     * Opens the Win32 IME and switches it to Korean Hangul composition mode.
     * Called when the bridge is activated and after every WM_IME_SETCONTEXT
     * that activates the context.
     */
    private void applyKoreanMode() {
        Pointer ctx = imm.ImmGetContext(hwnd);
        if (ctx == null) return;
        try {
            imm.ImmSetOpenStatus(ctx, true);
            imm.ImmSetConversionStatus(ctx, IME_CMODE_NATIVE, 0);
        } finally {
            imm.ImmReleaseContext(hwnd, ctx);
        }
    }

    private void setAlphanumericMode() {
        Pointer ctx = imm.ImmGetContext(hwnd);
        if (ctx == null) return;
        try {
            imm.ImmSetConversionStatus(ctx, IME_CMODE_ALPHANUMERIC, 0);
            imm.ImmSetOpenStatus(ctx, false);
        } finally {
            imm.ImmReleaseContext(hwnd, ctx);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ------------------------ WndProc subclass ------------------------

    private WinDef.LRESULT handleMessage(WinDef.HWND hWnd, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        // While inactive, every message goes to the original procedure unchanged.
        if (!active) {
            return user32.CallWindowProc(originalProc, hWnd, msg, wParam, lParam);
        }
        switch (msg) {
            case WM_IME_STARTCOMPOSITION:
                // Reset per composition, so a commit in an earlier composition does not suppress
                // this one's cancel.
                composing = true;
                committedThisComposition = false;
                return new WinDef.LRESULT(0);

            case WM_IME_COMPOSITION:
                // The low 32 bits of lParam carry the GCS_* change flags.
                handleComposition((int) lParam.longValue());
                // Consume the message so Windows does NOT show its own
                // composition window — we render preedit ourselves.
                return new WinDef.LRESULT(0);

            case WM_IME_ENDCOMPOSITION:
                // A composition that ends after a non-empty commit does not raise cancel. One that
                // ends with nothing committed clears the listener's preedit.
                if (composing && !committedThisComposition) {
                    // Composition ended without a commit. Notify so we can
                    // clear any stale preview.
                    dispatchCancel();
                }
                composing = false;
                return new WinDef.LRESULT(0);

            case WM_IME_SETCONTEXT: {
                // Let the original wndproc handle the context change, then
                // re-apply Korean mode whenever the context is activated.
                WinDef.LRESULT r = user32.CallWindowProc(originalProc, hWnd, msg, wParam, lParam);
                // A nonzero wParam means the window's input context is being activated.
                if (wParam.intValue() != 0) {
                    applyKoreanMode();
                }
                return r;
            }

            default:
                return user32.CallWindowProc(originalProc, hWnd, msg, wParam, lParam);
        }
    }

    private void handleComposition(int lParam) {
        Pointer ctx = imm.ImmGetContext(hwnd);
        if (ctx == null) return;
        try {
            // Handle the commit string before the in-progress composition.
            if ((lParam & GCS_RESULTSTR) != 0) {
                String result = readCompositionString(ctx, GCS_RESULTSTR);
                if (!result.isEmpty()) {
                    committedThisComposition = true;
                    dispatchCommit(result);
                }
            }
            if ((lParam & GCS_COMPSTR) != 0) {
                String comp = readCompositionString(ctx, GCS_COMPSTR);
                // With a null buffer, GCS_CURSORPOS returns the cursor position in characters. A
                // negative result falls back to the end of the composition.
                int cursor = imm.ImmGetCompositionStringW(ctx, GCS_CURSORPOS, null, 0);
                if (cursor < 0) cursor = comp.length();
                dispatchPreedit(comp, cursor);
            }
        } finally {
            imm.ImmReleaseContext(hwnd, ctx);
        }
    }

    private String readCompositionString(Pointer ctx, int gcsFlag) {
        // A zero-length call returns the size in bytes. Zero or a negative error code yields an
        // empty string.
        int byteLen = imm.ImmGetCompositionStringW(ctx, gcsFlag, null, 0);
        if (byteLen <= 0) return "";
        Memory buf = new Memory(byteLen);
        imm.ImmGetCompositionStringW(ctx, gcsFlag, buf, byteLen);
        // The text is UTF-16, so bytes / 2 gives the char count; two Hangul syllables give 4 bytes
        // and 2 chars.
        char[] chars = buf.getCharArray(0, byteLen / 2);
        return new String(chars);
    }

    private void dispatchPreedit(String text, int cursor) {
        Listener l = listener;
        if (l != null) l.onPreedit(text, cursor);
    }

    private void dispatchCommit(String text) {
        Listener l = listener;
        if (l != null) l.onCommit(text);
    }

    private void dispatchCancel() {
        Listener l = listener;
        if (l != null) l.onCancel();
    }

    // ------------------------ JNA bindings ------------------------

    @Environment(EnvType.CLIENT)
    public interface WndProc extends StdCallLibrary.StdCallCallback {
        WinDef.LRESULT callback(WinDef.HWND hWnd, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);
    }

    @Environment(EnvType.CLIENT)
    public interface Imm32 extends StdCallLibrary {
        Imm32 INSTANCE = Native.load("imm32", Imm32.class, W32APIOptions.DEFAULT_OPTIONS);
        Pointer ImmGetContext(WinDef.HWND hwnd);
        boolean ImmReleaseContext(WinDef.HWND hwnd, Pointer hIMC);
        Pointer ImmAssociateContext(WinDef.HWND hwnd, Pointer hIMC);
        boolean ImmAssociateContextEx(WinDef.HWND hwnd, Pointer hIMC, int flags);
        boolean ImmSetOpenStatus(Pointer hIMC, boolean open);
        /** Write conversion + sentence mode for the given IME context. */
        boolean ImmSetConversionStatus(Pointer hIMC, int conversion, int sentence);
        int ImmGetCompositionStringW(Pointer hIMC, int dwIndex, Pointer lpBuf, int dwBufLen);
    }

    @Environment(EnvType.CLIENT)
    public interface User32Ex extends StdCallLibrary {
        User32Ex INSTANCE = Native.load("user32", User32Ex.class, W32APIOptions.DEFAULT_OPTIONS);
        BaseTSD.LONG_PTR SetWindowLongPtr(WinDef.HWND hwnd, int index, Callback proc);
        WinDef.LRESULT CallWindowProc(BaseTSD.LONG_PTR lpPrevWndFunc, WinDef.HWND hwnd,
                                      int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);
    }
}
