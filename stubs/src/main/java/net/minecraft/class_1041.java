// Stand-in for Minecraft's window: its pixel size, GUI scale and a non-zero native handle.
package net.minecraft;

public class class_1041 {
    private int width;
    private int height;
    private final int scale;

    public class_1041(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public double method_4495() { return scale; }

    public long method_4490() { return 1L; }

    public int width() { return width; }

    public int height() { return height; }

    public int guiWidth() { return width / scale; }

    public int guiHeight() { return height / scale; }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
