/*
 * Shows a web page inside a phone sprite and carries game input into the MCEF browser. Each frame
 * it recomputes the phone layout, pumps MCEF, acquires the shared browser once MCEF reports READY
 * and pushes a pixel size to it. It then draws the sprite, the browser texture once painted, a
 * restart glyph, and either an init/failure panel or a placeholder. Mouse events in the phone's
 * screen area are rescaled to the browser's pixel grid, key and char events pass straight through,
 * and IME composition is mirrored by typing and backspacing. Closing unfocuses and forgets the
 * browser but leaves its lifetime to McefLifecycle.
 */
package com.cybetra.bbiyakmc.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.ccbluex.liquidbounce.mcef.MCEF;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.ccbluex.liquidbounce.mcef.cef.MCEFRenderer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10142;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/**
 * Screen that shows the MCEF browser acquired from {@link McefLifecycle}
 * inside a hand-held phone frame. Closing the screen only unfocuses the
 * browser; it is not closed here.
 */
@Environment(EnvType.CLIENT)
public class BbiyakBrowserScreen extends class_437 {
    /**
     * Sampled whole: the full SPRITE_TEX_W by SPRITE_TEX_H area is stretched onto the layout's
     * sprite rectangle in drawHandPhone.
     */
    private static final class_2960 HAND_PHONE =
        class_2960.method_60655("bbiyak_mc", "textures/gui/hand_phone_clean.png");

    private static final int FULLSCREEN_INSET = 20;
    /**
     * Opaque ARGB fill used behind the status panel and while the browser has not painted yet.
     */
    private static final int SCREEN_PLACEHOLDER = 0xFF101014;
    /**
     * Added on every side of the browser quad; at 0 the quad covers exactly the layout's screen
     * rectangle.
     */
    private static final float BROWSER_OVERSCAN = 0f;
    /**
     * Scan code sent with each synthetic Backspace press and release from replaceShown.
     */
    private static final int BACKSPACE_SCANCODE = 14;

    /**
     * Shared browser handed out by McefLifecycle. It is null until acquired and again after close
     * or restart, and this screen never closes it.
     */
    private MCEFBrowser browser;
    private PhoneLayout layout;
    private class_4185 retryButton;

    /**
     * Turns true on the first frame a painted texture is drawn and gates mouse forwarding, so
     * clicks never reach a browser that shows nothing yet.
     */
    private boolean browserReady;
    /**
     * Records that setFocus(true) was already sent, so ensureFocus does not resend it on every
     * input event.
     */
    private boolean browserFocused;

    /**
     * Size last pushed by syncBrowserSize; mouse mapping uses these, so they must match what the
     * browser renders at. Reset to 0 on close.
     */
    private int lastBrowserPixelWidth;
    private int lastBrowserPixelHeight;

    public BbiyakBrowserScreen(class_2561 title) {
        super(title);
    }

    // === 윈도우 한글 IME → CEF 인젝션 ===
    // replace-in-place: onPreedit은 '이전 표시본을 지우고 새 본을 타이핑' → DOM엔 현재 자모묶음 1덩이만 존재
    //   ex) ㅎ → ㅎㅏ → ㅎㅏㄴ → 한 식으로 한 덩이가 갱신됨. 확정(onCommit)은 그 덩이를 그대로 locked 처리.
    private String shownPreedit = "";

    /**
     * Erases the shown composition with one Backspace press/release pair per char, then types the
     * new text char by char. For example, replacing shown "ab" with "abc" sends two Backspace
     * pairs and three typed chars. With no browser it returns early and leaves shownPreedit
     * unchanged.
     */
    private void replaceShown(String text) {
        if (browser == null) return;
        // 1) 현재 표시본(미확정 덩이) 전부 지움 — Backspace keyPress+release
        for (int i = 0; i < shownPreedit.length(); i++) {
            browser.sendKeyPress(GLFW.GLFW_KEY_BACKSPACE, BACKSPACE_SCANCODE, 0);
            browser.sendKeyRelease(GLFW.GLFW_KEY_BACKSPACE, BACKSPACE_SCANCODE, 0);
        }
        // 2) 새 본을 한 글자씩 타이핑
        for (int i = 0; i < text.length(); i++) browser.sendKeyTyped(text.charAt(i), 0);
        // Set only after sending, so the next call knows how many chars to erase.
        shownPreedit = text;
        ensureFocus();
    }

    /**
     * Installed on the bridge by activateIme; its callbacks route through replaceShown, keeping
     * shownPreedit equal to what was last typed into the page.
     */
    private final WinImeBridge.Listener imeListener = new WinImeBridge.Listener() {
        @Override public void onPreedit(String text, int cursor) {
            replaceShown(text); // '이전 본 지우고 새 본 타이핑' → DOM엔 조합 중 자모묶음 1덩이만
        }

        @Override public void onCommit(String committed) {
            // locked 처리: 이미 표시된 덩이와 같으면 shownPreedit만 비워 다음 덩이가 쌓이게(=브라우저로 재전송 금지).
            if (committed.equals(shownPreedit)) { shownPreedit = ""; return; }
            replaceShown(committed); // 표시본과 다르면 확정 문자열로 교체
            shownPreedit = ""; // 덩이 종결
        }

        @Override public void onCancel() {
            replaceShown(""); // preedit 동안 표시된 덩이를 그대로 제거
        }
    };

    /**
     * Does nothing if no bridge is available; the listener is set before the bridge is switched
     * on.
     */
    private void activateIme() {
        WinImeBridge bridge = WinImeBridge.get();
        if (bridge == null) return;
        bridge.setListener(imeListener);
        bridge.setActive(true);
    }

    /**
     * Switches the bridge off before detaching the listener. It clears the shown composition even
     * with no bridge, so a later session does not erase text it never typed.
     */
    private void deactivateIme() {
        WinImeBridge bridge = WinImeBridge.get();
        if (bridge != null) {
            bridge.setActive(false);
            bridge.setListener(null);
        }
        shownPreedit = "";
    }

    /**
     * Runs each time the screen is initialized. It rebuilds the layout, installs the IME bridge,
     * creates the retry button once and hides it until drawInitStatus shows it for a failure.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        layout = PhoneLayout.compute(field_22789, field_22790);
        WinImeBridge.install();
        // Built once and reused; the shown code draws it and routes clicks to it by hand. A click
        // retries MCEF init and prewarms the browser on success.
        if (retryButton == null) {
            retryButton = class_4185.method_46430(
                    class_2561.method_43471("bbiyak_mc.browser.retry"),
                    button -> McefLifecycle.retryInit(success -> {
                        if (success) McefLifecycle.prewarmBrowser(BBiYakMcClient.BBIYAK_URL);
                    })
                )
                .method_46434(0, 0, 100, 20)
                .method_46431();
        }
        retryButton.field_22764 = false;
        // A screen set again after another replaced it takes the IME back (see method_25432).
        if (browser != null) activateIme();
        openBrowserIfReady();
    }

    /**
     * Acquires a browser only when none is held and MCEF is both initialized and READY. A null
     * result leaves browser null, so the next render tries again. On success it focuses the
     * browser, hooks the IME and pushes the size.
     */
    private void openBrowserIfReady() {
        if (browser != null) return;
        if (!MCEF.INSTANCE.isInitialized()) return;
        if (McefLifecycle.getInitStatus() != McefLifecycle.InitStatus.READY) return;
        browser = McefLifecycle.acquireBrowser(BBiYakMcClient.BBIYAK_URL);
        if (browser != null) {
            browser.setFocus(true);
            browserFocused = true;
            activateIme(); // 한글 IME → CEF 인젝션 시작
            syncBrowserSize();
        }
    }

    /**
     * Called after forwarded input so the browser regains focus after closing or restarting; the
     * flag limits this to one setFocus call until it is cleared.
     */
    private void ensureFocus() {
        if (browser != null && !browserFocused) {
            browser.setFocus(true);
            browserFocused = true;
        }
    }

    /**
     * Window GUI scale, which the layout uses to turn GUI-unit sizes into browser pixels.
     */
    private double scaleFactor() {
        return this.field_22787.method_22683().method_4495();
    }

    private int targetBrowserPixelWidth() {
        return layout.browserPixelWidth(scaleFactor());
    }

    private int targetBrowserPixelHeight() {
        return layout.browserPixelHeight(scaleFactor());
    }

    private void syncBrowserSize() {
        // Skipped for windows of 100 GUI units or less in either direction, and before the first
        // layout exists.
        if (browser == null || this.field_22789 <= 100 || this.field_22790 <= 100) return;
        if (layout == null) return;
        // Remember the pushed size so mouse coordinates map onto the same pixel grid.
        int pixelWidth = targetBrowserPixelWidth();
        int pixelHeight = targetBrowserPixelHeight();
        lastBrowserPixelWidth = pixelWidth;
        lastBrowserPixelHeight = pixelHeight;
        McefLifecycle.resizeBrowser(pixelWidth, pixelHeight);
    }

    /**
     * On window resize the layout is rebuilt from the new size and the browser is resized to
     * match.
     */
    @Override
    public void method_25410(class_310 client, int width, int height) {
        super.method_25410(client, width, height);
        layout = PhoneLayout.compute(width, height);
        syncBrowserSize();
    }

    /**
     * Closing detaches the IME, resets the window cursor and drops the browser reference and all
     * flags, so the next screen starts by acquiring the browser again.
     */
    @Override
    public void method_25419() {
        deactivateIme();
        // Reset to the default cursor.
        GLFW.glfwSetCursor(this.field_22787.method_22683().method_4490(), 0L);
        if (browser != null) {
            browser.setFocus(false); // unfocus only; the browser is not closed here
        }
        browser = null;
        browserReady = false;
        browserFocused = false;
        lastBrowserPixelWidth = 0;
        lastBrowserPixelHeight = 0;
        super.method_25419();
    }

    @Override
    public void method_25432() {
        // Runs however the screen goes: closed, replaced by another screen, or on a disconnect.
        deactivateIme();
        super.method_25432();
    }

    /**
     * The layout is recomputed before openBrowserIfReady and syncBrowserSize use it, so the first
     * frame after MCEF becomes READY already opens and sizes the browser.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        McefLifecycle.pumpMessageLoop();
        layout = PhoneLayout.compute(field_22789, field_22790);
        openBrowserIfReady();
        syncBrowserSize();

        // Draw order sets stacking: phone sprite, then the browser quad over its screen area, then
        // the restart glyph, then any status panel on top.
        super.method_25394(context, mouseX, mouseY, deltaTicks);
        drawHandPhone(context);

        MCEFRenderer renderer = browser != null ? browser.getRenderer() : null;
        int textureId = renderer != null ? renderer.getTextureID() : 0;
        // Only draw once the renderer has produced a painted texture.
        boolean browserVisible =
            renderer != null
                && textureId > 0
                && !renderer.isUnpainted();
        if (browserVisible) {
            // Stays true until close or restart clears it.
            browserReady = true;
            drawBrowserTexture(textureId);
        }
        drawRestartButton(context);

        // Until MCEF is ready, show the init status instead of the browser.
        if (!MCEF.INSTANCE.isInitialized() || McefLifecycle.getInitStatus() != McefLifecycle.InitStatus.READY) {
            drawInitStatus(context, mouseX, mouseY, deltaTicks);
        } else if (!browserVisible) {
            fillScreenPlaceholder(context);
        }
    }

    /**
     * Draws the browser texture as a quad over the phone's screen area.
     */
    private void drawBrowserTexture(int textureId) {
        // Quad corners are in GUI coordinates. Texture coordinates span the full 0..1 range, so
        // the whole browser image is stretched over the screen rectangle.
        float x0 = layout.screenX - BROWSER_OVERSCAN;
        float y0 = layout.screenY - BROWSER_OVERSCAN;
        float x1 = layout.screenX + layout.screenWidth  + BROWSER_OVERSCAN;
        float y1 = layout.screenY + layout.screenHeight + BROWSER_OVERSCAN;

        float u0 = 0f, v0 = 0f;
        float u1 = 1f, v1 = 1f;

        // Draw on top of the phone sprite regardless of depth.
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(class_10142.field_53880);
        RenderSystem.setShaderTexture(0, textureId);
        class_289 tessellator = class_289.method_1348();
        // Each vertex call below gives position, texture coordinate and color, in that order.
        class_287 buffer = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        // screenX (left, u=0) → screenX+screenWidth (right, u=1).
        buffer.method_22912(x0, y1, 0.0f).method_22913(u0, v1).method_1336(255, 255, 255, 255);
        // Corners go bottom-left, bottom-right, top-right, top-left, with v=1 on the bottom edge
        // and v=0 on the top.
        buffer.method_22912(x1, y1, 0.0f).method_22913(u1, v1).method_1336(255, 255, 255, 255);
        buffer.method_22912(x1, y0, 0.0f).method_22913(u1, v0).method_1336(255, 255, 255, 255);
        buffer.method_22912(x0, y0, 0.0f).method_22913(u0, v0).method_1336(255, 255, 255, 255);
        class_286.method_43433(buffer.method_60794());
        // Unbinds the texture and restores depth testing for later GUI draws.
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.enableDepthTest();
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        // No background; the phone sprite is drawn instead.
    }

    private void drawHandPhone(class_332 context) {
        context.method_25302(class_1921::method_62277, HAND_PHONE,
            layout.spriteX, layout.spriteY, 0.0f, 0.0f,
            layout.spriteWidth, layout.spriteHeight,
            PhoneLayout.SPRITE_TEX_W, PhoneLayout.SPRITE_TEX_H,
            PhoneLayout.SPRITE_TEX_W, PhoneLayout.SPRITE_TEX_H);
    }

    private void fillScreenPlaceholder(class_332 context) {
        context.method_25294(layout.screenX, layout.screenY,
            layout.screenX + layout.screenWidth, layout.screenY + layout.screenHeight,
            SCREEN_PLACEHOLDER);
    }

    private void drawInitStatus(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        McefLifecycle.InitStatus status = McefLifecycle.getInitStatus();
        boolean kotlinMissing = status == McefLifecycle.InitStatus.FAILED
                && McefLifecycle.KOTLIN_MISSING.equals(McefLifecycle.getFailureReason());
        class_2561 header = switch (status) {
            case FAILED -> kotlinMissing
                    ? class_2561.method_43471("bbiyak_mc.browser.mcef_kotlin_missing")
                    : class_2561.method_43471("bbiyak_mc.browser.mcef_failed");
            case DOWNLOADING -> class_2561.method_43471("bbiyak_mc.browser.mcef_download");
            case INITIALIZING -> class_2561.method_43471("bbiyak_mc.browser.mcef_initializing");
            default -> class_2561.method_43471("bbiyak_mc.browser.mcef_init");
        };

        // Cover the screen area with the status panel.
        context.method_25294(layout.screenX, layout.screenY,
            layout.screenX + layout.screenWidth, layout.screenY + layout.screenHeight,
            SCREEN_PLACEHOLDER);

        int centerX = layout.screenX + layout.screenWidth / 2;
        // The header sits 30 units above the middle of the screen area, and text keeps 6 units of
        // padding on each side via maxTextWidth.
        int y = layout.screenY + layout.screenHeight / 2 - 30;
        int maxTextWidth = layout.screenWidth - 12;

        // Centered on the middle of the screen area.
        context.method_27534(this.field_22793, header, centerX, y, 0xFFFFFF);

        // Hidden at the start of every frame, so the button is clickable only in frames where the
        // failure branch shows it again.
        if (retryButton != null) retryButton.field_22764 = false;

        if (status == McefLifecycle.InitStatus.DOWNLOADING) {
            drawDownloadProgress(context, centerX, y + 14, maxTextWidth);
            return;
        }
        if (status != McefLifecycle.InitStatus.FAILED) return;

        y += 14;
        // A missing Kotlin gets its own hint and no retry button.
        if (kotlinMissing) {
            for (class_5481 line : this.field_22793.method_1728(
                class_2561.method_43471("bbiyak_mc.browser.mcef_kotlin_missing_hint"), maxTextWidth)) {
                context.method_35719(this.field_22793, line, centerX, y, 0xFFFF6666);
                y += 10;
            }
            return;
        }

        String reason = McefLifecycle.getFailureReason();
        if (reason != null && !reason.isEmpty()) {
            for (class_5481 line : this.field_22793.method_1728(
                class_2561.method_43470(reason), maxTextWidth)) {
                context.method_35719(this.field_22793, line, centerX, y, 0xFFFF6666);
                y += 10;
            }
            y += 4;
        }

        for (class_5481 line : this.field_22793.method_1728(
            class_2561.method_43471("bbiyak_mc.browser.mcef_failed_hint"), maxTextWidth)) {
            context.method_35719(this.field_22793, line, centerX, y, 0xFFAAAAAA);
            y += 10;
        }

        if (retryButton != null) {
            // Clamped to 60..100: a maxTextWidth of 28 gives 60, 68 gives 68 and 188 gives 100.
            int buttonWidth = Math.min(100, Math.max(60, maxTextWidth));
            retryButton.method_25358(buttonWidth);
            retryButton.method_46421(centerX - buttonWidth / 2);
            retryButton.method_46419(y + 6);
            retryButton.field_22764 = true;
            // Drawn by hand; method_25402 checks its visibility before passing clicks to it.
            retryButton.method_25394(context, mouseX, mouseY, deltaTicks);
        }
    }

    private static final int PROGRESS_BAR_HEIGHT = 6;
    private static final int PROGRESS_BAR_BG = 0xFF2A2A30;
    private static final int PROGRESS_BAR_FILL = 0xFF4CC2FF;

    /**
     * A negative progress hides the bar and percentage and moves the phase text up to the bar's
     * row. Otherwise progress is clamped to 0..1; with a 160-wide bar at 0.42 the fill is
     * round(67.2) = 67 wide and the label reads 42%.
     */
    private void drawDownloadProgress(class_332 context, int centerX, int y, int maxTextWidth) {
        String phase = McefLifecycle.getDownloadPhase();
        float progress = McefLifecycle.getDownloadProgress();

        // Bar width is clamped to 80..160.
        int barWidth = Math.min(160, Math.max(80, maxTextWidth));
        int barX = centerX - barWidth / 2;
        int barY = y + 4;

        if (progress >= 0f) {
            float clamped = Math.max(0f, Math.min(1f, progress));
            context.method_25294(barX, barY, barX + barWidth, barY + PROGRESS_BAR_HEIGHT, PROGRESS_BAR_BG);
            context.method_25294(barX, barY, barX + Math.round(barWidth * clamped),
                barY + PROGRESS_BAR_HEIGHT, PROGRESS_BAR_FILL);
            int percent = Math.round(clamped * 100f);
            context.method_27534(this.field_22793,
                class_2561.method_43470(percent + "%"), centerX, barY + PROGRESS_BAR_HEIGHT + 3, 0xFFFFFFFF);
        }

        if (phase == null || phase.isEmpty()) return;
        int phaseY = progress >= 0f ? barY + PROGRESS_BAR_HEIGHT + 14 : barY;
        for (class_5481 line : this.field_22793.method_1728(class_2561.method_43470(phase), maxTextWidth)) {
            context.method_35719(this.field_22793, line, centerX, phaseY, 0xFFAAAAAA);
            phaseY += 10;
        }
    }

    // === 우상단 재시작 버튼 ===
    // 클릭 시 브라우저 전면 재시작(fullRestart). 위치는 폰 텍스처 좌표(1536x1152) 비율로 환산해 폰 우상단에 정렬.
    // 버튼 글리프는 🔄 이모지.
    private static final String RESTART_EMOJI = "🔄";
    private static final int RESTART_BUTTON_SIZE = 16; // reserved button width/height around the glyph
    private static final int RESTART_BUTTON_MARGIN = 8;
    /**
     * The phone's right edge and top in texture pixels, scaled by the drawn-to-texture size ratio
     * so the button follows the sprite at any size.
     */
    private static final int PHONE_BBOX_RIGHT = 996; // 1536px phone-texture coords
    private static final int PHONE_BBOX_TOP = 78;

    /**
     * For example, a sprite drawn at a quarter of its texture width puts phoneRight at spriteX +
     * round(996 × 0.25) = spriteX + 249, and the button cell starts 24 units left of that.
     */
    private int restartButtonX() {
        // Anchor the button near the phone's top-right corner.
        int phoneRight = layout.spriteX + Math.round(PHONE_BBOX_RIGHT * (layout.spriteWidth / (float) PhoneLayout.SPRITE_TEX_W));
        return phoneRight - RESTART_BUTTON_MARGIN - RESTART_BUTTON_SIZE;
    }

    private int restartButtonY() {
        int phoneTop = layout.spriteY + Math.round(PHONE_BBOX_TOP * (layout.spriteHeight / (float) PhoneLayout.SPRITE_TEX_H));
        return phoneTop + RESTART_BUTTON_MARGIN;
    }

    /**
     * The hit test covers only the glyph's own box, centered in the 16-unit cell with the same
     * arithmetic as drawRestartButton; the two must change together.
     */
    private boolean restartButtonContains(double mouseX, double mouseY) {
        int glyphWidth = this.field_22793.method_1727(RESTART_EMOJI);
        int glyphHeight = this.field_22793.field_2000;
        int gx = restartButtonX() + (RESTART_BUTTON_SIZE - glyphWidth) / 2;
        int gy = restartButtonY() + (RESTART_BUTTON_SIZE - glyphHeight) / 2;
        return mouseX >= gx && mouseX < gx + glyphWidth
            && mouseY >= gy && mouseY < gy + glyphHeight;
    }

    /**
     * McefLifecycle restarts everything and the local handle and flags are dropped. The next
     * render reacquires through openBrowserIfReady, and mouse forwarding stays off until the new
     * browser paints.
     */
    private void restartBrowser() {
        McefLifecycle.fullRestart(BBiYakMcClient.BBIYAK_URL);
        browser = null;
        browserReady = false;
        browserFocused = false;
    }

    private void drawRestartButton(class_332 context) {
        int glyphWidth = this.field_22793.method_1727(RESTART_EMOJI);
        int glyphHeight = this.field_22793.field_2000;
        int gx = restartButtonX() + (RESTART_BUTTON_SIZE - glyphWidth) / 2;
        int gy = restartButtonY() + (RESTART_BUTTON_SIZE - glyphHeight) / 2;
        context.method_51433(this.field_22793, RESTART_EMOJI, gx, gy, 0xFFFFFFFF, false);
    }

    // === 마우스 입력 포워딩 ===
    private boolean forwardMouseToBrowser(double mouseX, double mouseY) {
        // Mouse events pass only once a painted browser exists and the point lies inside the
        // phone's screen rectangle.
        if (browser == null || !browserReady) return false;
        return layout.containsScreen(mouseX, mouseY);
    }

    /**
     * Mapped against the last pushed pixel size, so clicks land on the same grid the browser
     * renders.
     */
    private int browserMouseX(double mouseX) {
        return layout.browserMouseX(mouseX, lastBrowserPixelWidth);
    }

    private int browserMouseY(double mouseY) {
        return layout.browserMouseY(mouseY, lastBrowserPixelHeight);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A visible retry button gets the click first, then the restart glyph, and only then the
        // browser. Forwarded clicks still reach super.
        if (retryButton != null && retryButton.field_22764
            && retryButton.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (restartButtonContains(mouseX, mouseY)) {
            restartBrowser();
            return true;
        }
        if (forwardMouseToBrowser(mouseX, mouseY)) {
            browser.sendMousePress(browserMouseX(mouseX), browserMouseY(mouseY), button);
            ensureFocus();
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (forwardMouseToBrowser(mouseX, mouseY)) {
            browser.sendMouseRelease(browserMouseX(mouseX), browserMouseY(mouseY), button);
            ensureFocus();
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        if (forwardMouseToBrowser(mouseX, mouseY)) {
            browser.sendMouseMove(browserMouseX(mouseX), browserMouseY(mouseY));
        }
        super.method_16014(mouseX, mouseY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (forwardMouseToBrowser(mouseX, mouseY)) {
            // Only the vertical amount is forwarded; horizontal scrolling is not passed to the
            // browser.
            browser.sendMouseWheel(browserMouseX(mouseX), browserMouseY(mouseY), verticalAmount);
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    // === 키보드 입력 포워딩 ===
    // 키 이벤트만 브라우저로. 글자 인젝션은 여기서 안 한다.
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the browser whenever one is held, wherever the pointer is, and super still
        // handles them afterwards.
        if (browser != null) {
            browser.sendKeyPress(keyCode, scanCode, modifiers);
            ensureFocus();
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        if (browser != null) {
            browser.sendKeyRelease(keyCode, scanCode, modifiers);
            ensureFocus();
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    // 입력된 문자를 그대로 브라우저에 전달
    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Char 0 is dropped. Composition text from the IME bridge reaches the page separately,
        // through replaceShown.
        if (chr != 0 && browser != null) {
            browser.sendKeyTyped(chr, modifiers);
            ensureFocus();
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
