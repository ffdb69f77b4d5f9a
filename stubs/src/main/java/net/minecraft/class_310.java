// Stand-in for Minecraft's game client (MinecraftClient): the state that the stand-in game (client.main.Main) drives.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    /** The player, null outside a world. */
    public class_746 field_1724;
    /** The world, null outside a world. */
    public class_638 field_1687;
    /** The open screen. */
    public class_437 field_1755;

    public final class_327 textRenderer = new class_327();
    private final class_1041 window;
    private final class_320 session;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_642 serverEntry;
    private boolean singleplayer;

    public class_310(class_320 session, class_1041 window) {
        this.session = session;
        this.window = window;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Runs the task on the client thread at the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Sets the screen (null closes it), removing the old one, and initialises the new one with the window's scaled size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.guiWidth(), window.guiHeight());
    }

    public class_1041 method_22683() { return window; }

    public boolean method_1542() { return singleplayer; }

    public class_642 method_1558() { return serverEntry; }

    public class_320 method_1548() { return session; }

    /** Enters a world: a multiplayer server at {@code address}, or single player when it is null. */
    public void enterWorld(String address) {
        field_1687 = new class_638();
        field_1724 = new class_746();
        serverEntry = address == null ? null : new class_642(address);
        singleplayer = address == null;
    }

    public void leaveWorld() {
        field_1687 = null;
        field_1724 = null;
        serverEntry = null;
        singleplayer = false;
    }
}
