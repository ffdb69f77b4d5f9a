// Stand-in for Minecraft's key binding: a key pressed while no screen is open queues a press on each
// registered binding with that key code.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private final int keyCode;
    private int queuedPresses;

    public class_304(String translationKey, class_3675.class_307 type, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    public static void register(class_304 binding) { REGISTERED.add(binding); }

    public static void method_1420(int keyCode) {
        for (class_304 binding : REGISTERED) if (binding.keyCode == keyCode) binding.queuedPresses++;
    }

    /** True once per queued press. */
    public boolean method_1436() {
        if (queuedPresses == 0) return false;
        queuedPresses--;
        return true;
    }
}
