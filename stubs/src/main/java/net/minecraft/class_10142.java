// Stand-in for Minecraft's shader program keys.
package net.minecraft;

public final class class_10142 {
    public static final class_10142 field_53880 = new class_10142();

    private class_10142() {}
}
