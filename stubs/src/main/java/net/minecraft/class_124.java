// Stand-in for Minecraft's chat formatting colours.
package net.minecraft;

public enum class_124 {
    field_1061("red"), field_1054("yellow"), field_1060("green");

    final String label;

    class_124(String label) { this.label = label; }
}
