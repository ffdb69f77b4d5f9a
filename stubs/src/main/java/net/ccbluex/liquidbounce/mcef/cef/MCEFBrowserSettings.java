// Stand-in for the MCEF library's browser settings.
package net.ccbluex.liquidbounce.mcef.cef;

public final class MCEFBrowserSettings {
    private final int frameRate;
    private final boolean developerTools;

    public MCEFBrowserSettings(int frameRate, boolean developerTools) {
        this.frameRate = frameRate;
        this.developerTools = developerTools;
    }
}
