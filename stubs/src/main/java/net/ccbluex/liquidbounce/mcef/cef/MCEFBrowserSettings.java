// Stand-in for the MCEF library's browser settings; the stand-in browser renders nothing, so it keeps none of them.
package net.ccbluex.liquidbounce.mcef.cef;

public final class MCEFBrowserSettings {
    public MCEFBrowserSettings(int frameRate, boolean developerTools) {}
}
