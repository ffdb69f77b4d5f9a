// Stand-in for Minecraft's client player: chat shown to the player is printed on the host's output.
package net.minecraft;

import net.minecraft.client.main.Main;

public class class_746 {
    public void method_7353(class_2561 message, boolean overlay) {
        class_124 color = message instanceof class_5250 m ? m.formatting : null;
        Main.out.println("[chat" + (color == null ? "" : " " + color.label) + "] " + message.getString());
    }
}
