// Stand-in for the MCEF library's browser renderer: a texture that stays unpainted until the browser loop runs.
package net.ccbluex.liquidbounce.mcef.cef;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

public class MCEFRenderer {
    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(1);

    /**
     * Ids come from a counter starting at 1 in this stub, unlike the real MCEF renderer, which
     * takes its texture id from OpenGL.
     */
    private final int textureId = NEXT_TEXTURE.getAndIncrement();
    private int width = 1;
    private int height = 1;
    private boolean unpainted = true;

    public int getTextureID() { return textureId; }

    public boolean isUnpainted() { return unpainted; }

    void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * This stub draws a placeholder showing the address into an AWT image kept in
     * RenderSystem.TEXTURES, rather than uploading the page's pixels to a GL texture.
     */
    void paint(String url) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F4F8));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x3B5BDB));
        g.fillRect(0, 0, width, Math.max(1, height / 12));
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, width / 24)));
        g.drawString("browser stand-in", width / 16, height / 6);
        g.drawString(url, width / 16, height / 6 + Math.max(10, width / 16));
        g.dispose();
        RenderSystem.TEXTURES.put(textureId, image);
        unpainted = false;
    }

    void delete() { RenderSystem.TEXTURES.remove(textureId); }
}
