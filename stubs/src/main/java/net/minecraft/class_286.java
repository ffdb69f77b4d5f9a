// Stand-in for Minecraft's buffer renderer: draws the texture bound to slot 0 over the rectangle the vertices span.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Image;

public final class class_286 {
    private class_286() {}

    public static void method_43433(class_287 built) {
        Image texture = RenderSystem.TEXTURES.get(RenderSystem.boundTexture);
        if (texture == null || RenderSystem.target == null) return;
        RenderSystem.target.drawImage(texture, Math.round(built.minX), Math.round(built.minY),
                Math.round(built.maxX - built.minX), Math.round(built.maxY - built.minY), null);
    }
}
