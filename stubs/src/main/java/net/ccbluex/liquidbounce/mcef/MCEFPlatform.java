// Stand-in for the MCEF library's platform names.
package net.ccbluex.liquidbounce.mcef;

import java.util.Locale;

public enum MCEFPlatform {
    LINUX_AMD64, LINUX_ARM64, WINDOWS_AMD64, WINDOWS_ARM64, MACOS_AMD64, MACOS_ARM64;

    public static MCEFPlatform getPlatform() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        String name = os.contains("win") ? "WINDOWS" : os.contains("mac") ? "MACOS" : "LINUX";
        return valueOf(name + (arch.equals("aarch64") || arch.equals("arm64") ? "_ARM64" : "_AMD64"));
    }

    public String getNormalizedName() { return name().toLowerCase(Locale.ROOT); }
}
