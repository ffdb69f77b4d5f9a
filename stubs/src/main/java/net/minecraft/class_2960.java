// Stand-in for Minecraft's resource id; a texture id resolves to assets/<namespace>/<path> on the classpath.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * This stub does no character check, while the game's identifier throws on an invalid
     * namespace or path.
     */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    BufferedImage image() {
        try (InputStream in = class_2960.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/" + path)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}
