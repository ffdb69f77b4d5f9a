// Stand-in for Minecraft's render state: textures by id, the one bound to slot 0, and the frame being drawn.
package com.mojang.blaze3d.systems;

import java.awt.Graphics2D;
import java.awt.Image;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_10142;

public final class RenderSystem {
    public static final Map<Integer, Image> TEXTURES = new ConcurrentHashMap<>();
    public static int boundTexture;
    public static Graphics2D target;

    private RenderSystem() {}

    public static void disableDepthTest() {}

    public static void enableDepthTest() {}

    public static void setShader(class_10142 shader) {}

    public static void setShaderTexture(int slot, int textureId) {
        if (slot == 0) boundTexture = textureId;
    }
}
