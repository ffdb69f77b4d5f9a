// Stand-in for Minecraft's buffer builder: it keeps the span of the vertices' positions; the built buffer is itself.
package net.minecraft;

public class class_287 {
    float minX = Float.MAX_VALUE;
    float minY = Float.MAX_VALUE;
    float maxX = -Float.MAX_VALUE;
    float maxY = -Float.MAX_VALUE;

    public class_287 method_22912(float x, float y, float z) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        return this;
    }

    public class_287 method_22913(float u, float v) { return this; }

    public class_287 method_1336(int red, int green, int blue, int alpha) { return this; }

    public class_287 method_60794() { return this; }
}
