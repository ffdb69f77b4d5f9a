// Stand-in for Minecraft's input util: the key type a binding listens to.
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    public enum class_307 { field_1668 }
}
