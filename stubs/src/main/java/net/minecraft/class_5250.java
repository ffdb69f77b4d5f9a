// Stand-in for Minecraft's mutable text.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String text;
    class_124 formatting;

    class_5250(String text) { this.text = text; }

    @Override
    public String getString() { return text; }

    /**
     * Each call replaces the stored formatting in this stub, while the game adds it to the text's
     * style.
     */
    public class_5250 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }
}
