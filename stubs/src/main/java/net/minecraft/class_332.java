// Stand-in for Minecraft's draw context: paints into the stand-in game's frame image with Java2D, in GUI units,
// and keeps the text it drew so that a frame can be read back.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Function;

public class class_332 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);

    final class_327 textRenderer;
    private final Graphics2D graphics;
    private final List<String> drawnText;

    public class_332(Graphics2D graphics, class_327 textRenderer, List<String> drawnText) {
        this.graphics = graphics;
        this.textRenderer = textRenderer;
        this.drawnText = drawnText;
        graphics.setFont(FONT);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws the region (u, v, regionWidth, regionHeight) of the texture scaled into width x height at (x, y). */
    public void method_25302(Function<class_2960, class_1921> layer, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        BufferedImage image = texture.image();
        if (image == null) return;
        float sx = image.getWidth() / (float) textureWidth;
        float sy = image.getHeight() / (float) textureHeight;
        graphics.drawImage(image, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + regionWidth) * sx), Math.round((v + regionHeight) * sy), null);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String s = text.getString();
        method_51433(textRenderer, s, centerX - textRenderer.method_1727(s) / 2, y, color, true);
    }

    public void method_35719(class_327 textRenderer, class_5481 text, int centerX, int y, int color) {
        method_51433(textRenderer, text.text, centerX - textRenderer.method_1727(text.text) / 2, y, color, true);
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        // As in the game, a colour with no alpha is drawn opaque.
        graphics.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        graphics.drawString(text, x, y + 8);
        drawnText.add(text);
        return x + textRenderer.method_1727(text);
    }
}
