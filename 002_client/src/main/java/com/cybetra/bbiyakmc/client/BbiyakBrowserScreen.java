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
import net.minecraft.class_437;

/**
 * Shows the shared browser inside a hand-held phone sprite. Closing drops only this screen's
 * reference, because the browser stays in McefLifecycle and the next screen gets the same
 * instance.
 */
@Environment(EnvType.CLIENT)
public class BbiyakBrowserScreen extends class_437 {
    private static final class_2960 HAND_PHONE =
            class_2960.method_60655("bbiyak_mc", "textures/gui/hand_phone_clean.png");

    private static final int FULLSCREEN_INSET = 20;
    private static final int SCREEN_PLACEHOLDER = 0xFF101014;
    /**
     * Extra pixels added around the browser quad when drawing the texture; input mapping is unchanged.
     */
    private static final float BROWSER_OVERSCAN = 0f;

    private MCEFBrowser browser;
    private PhoneLayout layout;
    private boolean browserReady;
    private boolean browserFocused;
    private int lastBrowserPixelWidth;
    private int lastBrowserPixelHeight;

    public BbiyakBrowserScreen(class_2561 title) {
        super(title);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.layout = PhoneLayout.compute(this.field_22789, this.field_22790);
        openBrowserIfReady();
    }

    /**
     * This does nothing until MCEF is initialized. Render calls it every frame, so the browser
     * attaches as soon as initialization finishes while the screen is open.
     */
    private void openBrowserIfReady() {
        if (this.browser != null) {
            return;
        }

        if (!MCEF.INSTANCE.isInitialized()) {
            return;
        }

        this.browser = McefLifecycle.acquireBrowser(BBiYakMcClient.BBIYAK_URL);
        if (this.browser != null) {
            this.browser.setFocus(true);
            this.browserFocused = true;
            syncBrowserSize();
        }
    }

    private void ensureFocus() {
        if (this.browser != null && !this.browserFocused) {
            this.browser.setFocus(true);
            this.browserFocused = true;
        }
    }

    private double scaleFactor() {
        return this.field_22787.method_22683().method_4495();
    }

    private int targetBrowserPixelWidth() {
        return this.layout.browserPixelWidth(scaleFactor());
    }

    private int targetBrowserPixelHeight() {
        return this.layout.browserPixelHeight(scaleFactor());
    }

    /**
     * Skipped when either dimension is 100 or less, which keeps the previous browser size.
     * McefLifecycle ignores unchanged sizes, so calling this every frame is cheap.
     */
    private void syncBrowserSize() {
        if (this.browser == null || this.field_22789 <= 100 || this.field_22790 <= 100 || this.layout == null) {
            return;
        }

        int pixelWidth = targetBrowserPixelWidth();
        int pixelHeight = targetBrowserPixelHeight();
        // Mouse mapping reads these, so input uses the size last sent to the browser. They stay 0
        // until the first sync.
        this.lastBrowserPixelWidth = pixelWidth;
        this.lastBrowserPixelHeight = pixelHeight;
        McefLifecycle.resizeBrowser(pixelWidth, pixelHeight);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        super.method_25410(client, width, height);
        // The layout is rebuilt first because syncBrowserSize reads it.
        this.layout = PhoneLayout.compute(width, height);
        syncBrowserSize();
    }

    @Override
    public void method_25419() {
        // This only unfocuses the browser. browserReady is reset, so no mouse input is forwarded
        // until a later screen paints a frame.
        if (this.browser != null) {
            this.browser.setFocus(false);
        }
        this.browser = null;
        this.browserReady = false;
        this.browserFocused = false;
        this.lastBrowserPixelWidth = 0;
        this.lastBrowserPixelHeight = 0;
        super.method_25419();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        McefLifecycle.pumpMessageLoop();
        // Layout and size are refreshed every frame so they never lag behind the screen
        // dimensions.
        this.layout = PhoneLayout.compute(this.field_22789, this.field_22790);
        openBrowserIfReady();
        syncBrowserSize();

        super.method_25394(context, mouseX, mouseY, delta);

        // The phone is drawn first so the browser texture lands on top of its screen area.
        drawHandPhone(context);

        MCEFBrowser activeBrowser = this.browser;
        MCEFRenderer renderer = activeBrowser != null ? activeBrowser.getRenderer() : null;
        int textureId = renderer != null ? renderer.getTextureID() : 0;
        // A texture id of 0 or an unpainted renderer means there is nothing to show yet, so the
        // placeholder fills the area instead.
        boolean painted = renderer != null && textureId > 0 && !renderer.isUnpainted();

        if (painted) {
            this.browserReady = true;
            drawBrowserTexture(textureId);
        }

        // While MCEF is not initialized, the status message takes the place of the placeholder.
        if (!MCEF.INSTANCE.isInitialized()) {
            drawStatus(context, class_2561.method_43471("bbiyak_mc.browser.mcef_init"));
        } else if (!painted) {
            fillScreenPlaceholder(context);
        }
    }

    /**
     * Stretches the browser texture over the phone screen area.
     */
    private void drawBrowserTexture(int textureId) {
        float x1 = this.layout.screenX - BROWSER_OVERSCAN;
        float y1 = this.layout.screenY - BROWSER_OVERSCAN;
        float x2 = this.layout.screenX + this.layout.screenWidth + BROWSER_OVERSCAN;
        float y2 = this.layout.screenY + this.layout.screenHeight + BROWSER_OVERSCAN;

        RenderSystem.disableDepthTest();
        RenderSystem.setShader(class_10142.field_53880);
        RenderSystem.setShaderTexture(0, textureId);

        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1575);

        // Vertices run bottom-left, bottom-right, top-right, top-left, with v = 1 at the bottom,
        // so the texture's first row maps to the top edge. The white, full-alpha color leaves the
        // texture unchanged.
        buffer.method_22912(x1, y2, 0.0f).method_22913(0.0f, 1.0f).method_1336(255, 255, 255, 255);
        buffer.method_22912(x2, y2, 0.0f).method_22913(1.0f, 1.0f).method_1336(255, 255, 255, 255);
        buffer.method_22912(x2, y1, 0.0f).method_22913(1.0f, 0.0f).method_1336(255, 255, 255, 255);
        buffer.method_22912(x1, y1, 0.0f).method_22913(0.0f, 0.0f).method_1336(255, 255, 255, 255);

        class_286.method_43433(buffer.method_60794());

        // Texture unit 0 is unbound and depth testing is restored so later draws start from the
        // usual state.
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.enableDepthTest();
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // No background is drawn behind the phone
    }

    private void drawHandPhone(class_332 context) {
        // The whole 1536×1152 image is sampled from 0,0 and scaled into the sprite rectangle.
        context.method_25302(
                class_1921::method_62277,
                HAND_PHONE,
                this.layout.spriteX,
                this.layout.spriteY,
                0.0f,
                0.0f,
                this.layout.spriteWidth,
                this.layout.spriteHeight,
                1536,
                1152,
                1536,
                1152
        );
    }

    private void fillScreenPlaceholder(class_332 context) {
        context.method_25294(
                this.layout.screenX,
                this.layout.screenY,
                this.layout.screenX + this.layout.screenWidth,
                this.layout.screenY + this.layout.screenHeight,
                SCREEN_PLACEHOLDER
        );
    }

    private void drawStatus(class_332 context, class_2561 message) {
        context.method_25294(
                this.layout.screenX,
                this.layout.screenY,
                this.layout.screenX + this.layout.screenWidth,
                this.layout.screenY + this.layout.screenHeight,
                SCREEN_PLACEHOLDER
        );
        // Subtracting 4 moves the text up by about half a line so it sits centered vertically.
        context.method_27534(
                this.field_22793,
                message,
                this.layout.screenX + this.layout.screenWidth / 2,
                this.layout.screenY + this.layout.screenHeight / 2 - 4,
                0xFFFFFF
        );
    }

    private boolean forwardMouseToBrowser(double mouseX, double mouseY) {
        // Events are forwarded only after a painted frame and only inside the phone screen. They
        // are still passed to super either way.
        return this.browser != null && this.browserReady && this.layout.containsScreen(mouseX, mouseY);
    }

    private int browserMouseX(double mouseX) {
        return this.layout.browserMouseX(mouseX, this.lastBrowserPixelWidth);
    }

    private int browserMouseY(double mouseY) {
        return this.layout.browserMouseY(mouseY, this.lastBrowserPixelHeight);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (forwardMouseToBrowser(mouseX, mouseY)) {
            this.browser.sendMousePress(browserMouseX(mouseX), browserMouseY(mouseY), button);
            ensureFocus();
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (forwardMouseToBrowser(mouseX, mouseY)) {
            this.browser.sendMouseRelease(browserMouseX(mouseX), browserMouseY(mouseY), button);
            ensureFocus();
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        if (forwardMouseToBrowser(mouseX, mouseY)) {
            this.browser.sendMouseMove(browserMouseX(mouseX), browserMouseY(mouseY));
        }
        super.method_16014(mouseX, mouseY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (forwardMouseToBrowser(mouseX, mouseY)) {
            this.browser.sendMouseWheel(browserMouseX(mouseX), browserMouseY(mouseY), vertical);
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The toggle key closes the screen and returns true, so neither the browser nor super
        // receives it.
        if (BBiYakMcClient.OPEN_BBIYAK.method_1417(keyCode, scanCode)) {
            BBiYakMcClient.OPEN_BBIYAK.method_23481(false);
            method_25419();
            return true;
        }

        if (this.browser != null) {
            // Other keys go to the browser and still reach super.
            this.browser.sendKeyPress(keyCode, scanCode, modifiers);
            ensureFocus();
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // The toggle key's release is swallowed too, so the browser never gets a release without a
        // matching press.
        if (BBiYakMcClient.OPEN_BBIYAK.method_1417(keyCode, scanCode)) {
            BBiYakMcClient.OPEN_BBIYAK.method_23481(false);
            return true;
        }

        if (this.browser != null) {
            this.browser.sendKeyRelease(keyCode, scanCode, modifiers);
            ensureFocus();
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // A '\0' character is not forwarded.
        if (chr != '\0' && this.browser != null) {
            this.browser.sendKeyTyped(chr, modifiers);
            ensureFocus();
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        // The game keeps running while the phone is open.
        return false;
    }
}
