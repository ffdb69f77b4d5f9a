package com.cybetra.bbiyakmc.client;

import java.util.function.Consumer;

import net.ccbluex.liquidbounce.mcef.MCEF;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowserSettings;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Downloads JCEF on a background thread, initializes MCEF on the client thread
 * and holds the shared browser.
 */
@Environment(EnvType.CLIENT)
public final class McefLifecycle {
    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36 BBiYakMc/1.0.0";

    /** Frame rate passed to the browser settings. */
    public static final int BROWSER_FRAME_RATE = 60;

    /** Initial portrait browser size in pixels. */
    private static final int PREWARM_WIDTH = 540;
    private static final int PREWARM_HEIGHT = 960;

    /**
     * scheduleForInit hands onDone to the client's execute, so both prewarming and the screen
     * reach these fields from the client thread.
     */
    private static MCEFBrowser sharedBrowser;
    private static int sharedPixelWidth;
    private static int sharedPixelHeight;

    private McefLifecycle() {}

    /**
     * onDone runs once, on the client thread. It receives false if the download throws, otherwise
     * the result of initialize, or false if that throws. The daemon thread does not keep the JVM
     * alive.
     */
    public static void scheduleForInit(Consumer<Boolean> onDone) {
        Thread initThread = new Thread(() -> {
            try {
                MCEF.INSTANCE.newResourceManager();
                if (MCEF.INSTANCE.getResourceManager().requiresDownload()) {
                    MCEF.INSTANCE.getResourceManager().downloadJcef();
                }
            } catch (Exception downloadException) {
                MCEF.INSTANCE.getLogger().error("[BBiYakMc] Failed to download MCEF/JCEF", downloadException);
                class_310.method_1551().execute(() -> onDone.accept(false));
                return;
            }

            class_310.method_1551().execute(() -> {
                boolean success;
                try {
                    MCEF.INSTANCE.getSettings().setUserAgent(USER_AGENT);
                    success = MCEF.INSTANCE.initialize();
                } catch (Exception initException) {
                    MCEF.INSTANCE.getLogger().error("[BBiYakMc] Failed to initialize MCEF", initException);
                    success = false;
                }
                onDone.accept(success);
            });
        }, "MCEF-Init");
        initThread.setDaemon(true);
        initThread.start();
    }

    /**
     * This is called from both the client tick and screen rendering, and does nothing before
     * initialization.
     */
    public static void pumpMessageLoop() {
        if (MCEF.INSTANCE.isInitialized()) {
            MCEF.INSTANCE.getApp().getHandle().N_DoMessageLoopWork();
        }
    }

    public static void prewarmBrowser(String url) {
        acquireBrowser(url);
    }

    /**
     * One shared browser for the whole client session.
     */
    public static MCEFBrowser acquireBrowser(String url) {
        // Returns null until MCEF is initialized. The url is used only when the browser is first
        // created; later calls return the existing browser whatever url they pass.
        if (sharedBrowser == null && MCEF.INSTANCE.isInitialized()) {
            sharedBrowser = MCEF.INSTANCE.createBrowser(
                    url,
                    true,
                    new MCEFBrowserSettings(BROWSER_FRAME_RATE, false)
            );
            // Recording the size lets resizeBrowser skip calls that match it.
            sharedPixelWidth = PREWARM_WIDTH;
            sharedPixelHeight = PREWARM_HEIGHT;
            sharedBrowser.resize(sharedPixelWidth, sharedPixelHeight);
        }
        return sharedBrowser;
    }

    public static void resizeBrowser(int pixelWidth, int pixelHeight) {
        // Non-positive or unchanged sizes are ignored, so callers may call this every frame.
        if (sharedBrowser == null || pixelWidth <= 0 || pixelHeight <= 0) {
            return;
        }
        if (pixelWidth == sharedPixelWidth && pixelHeight == sharedPixelHeight) {
            return;
        }
        sharedPixelWidth = pixelWidth;
        sharedPixelHeight = pixelHeight;
        sharedBrowser.resize(pixelWidth, pixelHeight);
    }
}
