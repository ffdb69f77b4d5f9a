// Stand-in for the MCEF browser library's entry object. It renders no web page: initialisation succeeds when the
// unpacked JCEF platform folder is there, and its browsers are MCEFBrowser stand-ins.
package net.ccbluex.liquidbounce.mcef;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowserSettings;
import net.minecraft.client.main.Main;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MCEF {
    public static final MCEF INSTANCE = new MCEF();

    private final Settings settings = new Settings();
    private final Logger logger = LoggerFactory.getLogger("MCEF");
    private final List<MCEFBrowser> browsers = new CopyOnWriteArrayList<>();
    private final App app = new App();
    private MCEFDownloadManager resourceManager;
    private boolean initialized;

    private MCEF() {}

    public Settings getSettings() { return settings; }

    /** The name of the JCEF build. */
    public String getJavaCefCommit() { return "aa20e50"; }

    public Logger getLogger() { return logger; }

    public MCEFDownloadManager newResourceManager() {
        resourceManager = new MCEFDownloadManager(settings.librariesDirectory, getJavaCefCommit(), MCEFPlatform.getPlatform());
        return resourceManager;
    }

    public MCEFDownloadManager getResourceManager() { return resourceManager; }

    public boolean isInitialized() { return initialized; }

    /** True when the unpacked JCEF platform folder is there. */
    public boolean initialize() {
        initialized = resourceManager != null && resourceManager.getPlatformDirectory().isDirectory();
        if (initialized) Main.out.println("[browser] JCEF initialised, user agent " + settings.userAgent);
        return initialized;
    }

    public App getApp() { return app; }

    public MCEFBrowser createBrowser(String url, boolean transparent, MCEFBrowserSettings browserSettings) {
        MCEFBrowser browser = new MCEFBrowser(url);
        browsers.add(browser);
        return browser;
    }

    public static final class Settings {
        private File librariesDirectory = new File(".");
        private String userAgent;

        public void setLibrariesDirectory(File librariesDirectory) { this.librariesDirectory = librariesDirectory; }

        /** The stand-in browser keeps no profile, so the directory is not kept. */
        public void setCacheDirectory(File cacheDirectory) {}

        public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    }

    public final class App {
        private final Handle handle = new Handle();

        public Handle getHandle() { return handle; }
    }

    public final class Handle {
        /** One step of the browser loop: every open browser paints its frame. */
        public void N_DoMessageLoopWork() {
            browsers.removeIf(MCEFBrowser::isClosed);
            browsers.forEach(MCEFBrowser::paint);
        }
    }
}
