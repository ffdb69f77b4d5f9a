// Stand-in for Minecraft's render layer; the stand-in draw context ignores it.
package net.minecraft;

public final class class_1921 {
    private class_1921() {}

    public static class_1921 method_62277(class_2960 texture) { return new class_1921(); }
}
