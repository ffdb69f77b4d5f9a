// Stand-in for the Minecraft client: starts the mods listed in fabric.mod.json and runs the client loop at 20 ticks
// a second, taking one command a line from standard input. The working directory is the game directory.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class Main {
    /** Where the player's chat and the stand-in browser's calls are printed. */
    public static PrintStream out = System.out;
    /** The text drawn in the last frame. */
    public static final List<String> frameText = Collections.synchronizedList(new ArrayList<>());
    public static BufferedImage frame;

    private static class_310 client;
    private static volatile boolean running = true;
    private static int mouseX;
    private static int mouseY;

    private Main() {}

    /** Options: --username, --uuid, --width, --height, --scale. */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        start(options.getOrDefault("username", "Player"),
                UUID.fromString(options.getOrDefault("uuid", "00000000-0000-4000-8000-000000000001")),
                Integer.parseInt(options.getOrDefault("width", "1280")),
                Integer.parseInt(options.getOrDefault("height", "720")),
                Integer.parseInt(options.getOrDefault("scale", "2")));
        // The game reads no commands from standard input. Here each line is queued with execute,
        // so it runs on the client thread at the start of the next tick, not on this reader
        // thread.
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    client.execute(() -> command(command));
                }
            } catch (IOException e) {
                out.println("input closed: " + e);
            }
        }, "Input");
        input.setDaemon(true);
        input.start();
        while (running) {
            long next = System.currentTimeMillis() + 50;
            tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        System.exit(0);
    }

    /** Creates the client and calls each client entrypoint named by a fabric.mod.json on the classpath. */
    public static void start(String username, UUID uuid, int width, int height, int scale) throws Exception {
        client = new class_310(new class_320(username, uuid), new class_1041(width, height, scale));
        ClassLoader loader = Main.class.getClassLoader();
        // In the game, Fabric Loader rather than Main finds and calls the client entrypoints. Here
        // a fabric.mod.json reached twice through the class loader is read once, and entrypoints
        // run in file order, then list order.
        for (URL url : new LinkedHashSet<>(Collections.list(loader.getResources("fabric.mod.json")))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                    ((ClientModInitializer) Class.forName(name.getAsString(), true, loader)
                            .getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        }
        out.println("game started as " + username);
    }

    /** One client tick: the queued tasks, END_CLIENT_TICK, then the open screen's frame. */
    public static void tick() {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        // A frame is drawn each tick, and only while a screen is open, while the game renders
        // frames apart from ticks and with or without a screen.
        if (client.field_1755 != null) render();
        else frameText.clear();
    }

    private static void render() {
        class_1041 window = client.method_22683();
        BufferedImage image = new BufferedImage(window.width(), window.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.scale(window.method_4495(), window.method_4495());
        List<String> text = new ArrayList<>();
        class_437 screen = client.field_1755;
        if (screen != null) {
            RenderSystem.target = graphics;
            screen.method_25394(new class_332(graphics, client.textRenderer, text), mouseX, mouseY, 1f);
            RenderSystem.target = null;
        }
        graphics.dispose();
        synchronized (frameText) {
            frameText.clear();
            frameText.addAll(text);
        }
        frame = image;
    }

    /** Carries out one command; called on the client thread. */
    public static void command(String line) {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split(" ");
        class_437 screen = client.field_1755;
        try {
            switch (words[0]) {
                case "join" -> {
                    // With no address, a single player world.
                    client.enterWorld(rest.isBlank() ? null : rest.trim());
                    // Fabric passes the real network handler and packet sender here, but this stub
                    // passes null for both, so a handler here must not use them.
                    ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, client);
                    out.println(rest.isBlank() ? "joined single player" : "joined " + rest.trim());
                }
                case "leave" -> {
                    ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
                    client.leaveWorld();
                    out.println("left");
                }
                case "chat", "overlay" -> {
                    if (words[0].equals("chat")) out.println("[server] " + rest);
                    ClientReceiveMessageEvents.GAME.invoker()
                            .onReceiveGameMessage(class_2561.method_43470(rest), words[0].equals("overlay"));
                }
                case "key" -> {
                    int code = rest.matches("\\d+") ? Integer.parseInt(rest)
                            : org.lwjgl.glfw.GLFW.class.getField("GLFW_KEY_" + rest.toUpperCase()).getInt(null);
                    if (screen == null) {
                        class_304.method_1420(code);
                    } else {
                        // Press and release are sent back to back, while the game sends the
                        // release only when the key is let go. The release goes to whatever screen
                        // is open after the press, which may be a new one or none.
                        screen.method_25404(code, 0, 0);
                        if (client.field_1755 != null) client.field_1755.method_16803(code, 0, 0);
                    }
                }
                case "type" -> {
                    if (screen != null) for (char c : rest.toCharArray()) screen.method_25400(c, 0);
                }
                case "click" -> {
                    if (screen == null) break;
                    screen.method_25402(Double.parseDouble(args[0]), Double.parseDouble(args[1]), 0);
                    if (client.field_1755 != null) {
                        client.field_1755.method_25406(Double.parseDouble(args[0]), Double.parseDouble(args[1]), 0);
                    }
                }
                case "move" -> {
                    mouseX = Integer.parseInt(args[0]);
                    mouseY = Integer.parseInt(args[1]);
                    if (screen != null) screen.method_16014(mouseX, mouseY);
                }
                case "scroll" -> {
                    if (screen != null) {
                        screen.method_25401(Double.parseDouble(args[0]), Double.parseDouble(args[1]), 0,
                                Double.parseDouble(args[2]));
                    }
                }
                case "resize" -> {
                    class_1041 window = client.method_22683();
                    window.resize(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                    if (screen != null) screen.method_25410(client, window.guiWidth(), window.guiHeight());
                }
                case "screenshot" -> {
                    render();
                    ImageIO.write(frame, "png", new File(rest));
                    out.println("screenshot " + rest);
                }
                case "quit" -> running = false;
                default -> out.println("unknown command: " + line);
            }
        } catch (Exception e) {
            out.println("command failed: " + line + " (" + e + ")");
        }
    }
}
