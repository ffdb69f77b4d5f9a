// Stand-in for Fabric API's received-message events.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    /** A game (server) message; overlay is true for the action bar. */
    public static final Event<Game> GAME = new Event<>(listeners ->
            (message, overlay) -> listeners.forEach(l -> l.onReceiveGameMessage(message, overlay)));

    private ClientReceiveMessageEvents() {}

    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
