// Stand-in for Minecraft's ordered text: one wrapped line.
package net.minecraft;

public final class class_5481 {
    final String text;

    class_5481(String text) { this.text = text; }
}
