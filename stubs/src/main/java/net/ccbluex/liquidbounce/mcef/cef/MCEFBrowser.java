// Stand-in for the MCEF library's browser. It renders no web page: it prints each call that reaches it on the
// host's output, and its renderer shows a plain image with the page's address.
package net.ccbluex.liquidbounce.mcef.cef;

import net.minecraft.client.main.Main;

public class MCEFBrowser {
    private final MCEFRenderer renderer = new MCEFRenderer();
    private String url;
    private boolean closed;

    public MCEFBrowser(String url) {
        this.url = url;
        log("created at " + url);
    }

    private static void log(String call) { Main.out.println("[browser] " + call); }

    public MCEFRenderer getRenderer() { return renderer; }

    public boolean isClosed() { return closed; }

    /** Called by the browser loop: the page's frame is painted. */
    public void paint() { renderer.paint(url); }

    public void resize(int width, int height) {
        log("resize " + width + "x" + height);
        renderer.resize(width, height);
    }

    public void loadURL(String url) {
        log("loadURL " + url);
        this.url = url;
    }

    public void close() {
        log("close");
        closed = true;
        renderer.delete();
    }

    public void setFocus(boolean focus) { log("setFocus " + focus); }

    public void sendKeyPress(int keyCode, long scanCode, int modifiers) {
        log("keyPress " + keyCode + " scan " + scanCode + " mods " + modifiers);
    }

    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) {
        log("keyRelease " + keyCode + " scan " + scanCode + " mods " + modifiers);
    }

    public void sendKeyTyped(char c, int modifiers) { log("keyTyped '" + c + "' mods " + modifiers); }

    public void sendMousePress(int x, int y, int button) { log("mousePress " + x + "," + y + " button " + button); }

    public void sendMouseRelease(int x, int y, int button) { log("mouseRelease " + x + "," + y + " button " + button); }

    public void sendMouseMove(int x, int y) { log("mouseMove " + x + "," + y); }

    public void sendMouseWheel(int x, int y, double amount) { log("mouseWheel " + x + "," + y + " amount " + amount); }
}
