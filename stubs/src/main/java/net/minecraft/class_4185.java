// Stand-in for Minecraft's button widget.
package net.minecraft;

public class class_4185 {
    public boolean field_22764 = true;
    private final class_2561 message;
    private final class_4241 onPress;
    private int x;
    private int y;
    private int width;
    private int height;

    private class_4185(class_2561 message, class_4241 onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    /**
     * A button built here starts at zero width and height, unless method_46434 sets them, while
     * the game's builder defaults to 150 by 20.
     */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(new class_4185(message, onPress));
    }

    public void method_25358(int width) { this.width = width; }

    public void method_46421(int x) { this.x = x; }

    public void method_46419(int y) { this.y = y; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        if (!field_22764) return;
        context.method_25294(x, y, x + width, y + height, 0xFF6F6F6F);
        context.method_27534(context.textRenderer, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    /** Runs the press action and returns true when visible and hit. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The button argument is ignored, so any mouse button presses here, while in the game only
        // the left button does.
        if (!field_22764 || mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return false;
        onPress.onPress(this);
        return true;
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static final class class_7840 {
        private final class_4185 button;

        private class_7840(class_4185 button) { this.button = button; }

        public class_7840 method_46434(int x, int y, int width, int height) {
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return this;
        }

        public class_4185 method_46431() { return button; }
    }
}
