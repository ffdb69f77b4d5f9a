/*
 * Hooks the mod into the client. At startup it schedules MCEF initialization and prewarms a
 * browser on the fixed page once that init reports success. It also registers an end-of-tick
 * handler and the tax chat watcher. Each tick pumps the MCEF message loop; only while a player and
 * world exist do presses of the registered key open the browser screen.
 */
package com.cybetra.bbiyakmc.client;

import com.cybetra.bbiyakmc.tax.TaxChatWatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Client entry point. Prewarms the MCEF browser once MCEF is ready (see
 * {@link McefLifecycle}) and opens {@link BbiyakBrowserScreen} via the
 * {@link #OPEN_BBIYAK} keybind.
 */
@Environment(EnvType.CLIENT)
public class BBiYakMcClient implements ClientModInitializer {
    public static final String BBIYAK_URL = "https://app.webview.example/?embed=mcef";
    public static final boolean FULLSCREEN_BROWSER = false;

    /**
     * Registered when the class loads, with V as the default key in the misc category.
     */
    public static final class_304 OPEN_BBIYAK = KeyBindingHelper.registerKeyBinding(
            new class_304("key.bbiyak_mc.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_V, "key.categories.misc"));

    @Override
    public void onInitializeClient() {
        McefLifecycle.scheduleForInit(success -> {
            if (success) {
                McefLifecycle.prewarmBrowser(BBIYAK_URL);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(BBiYakMcClient::onClientTick);
        TaxChatWatcher.register();
    }

    private static void onClientTick(class_310 client) {
        // Pumped before the player/world check, so the message loop also runs when no world is
        // loaded.
        McefLifecycle.pumpMessageLoop();

        if (client.field_1724 == null || client.field_1687 == null) return;

        // Drains every queued press; a press while the browser screen is already shown is consumed
        // without opening a second one.
        while (OPEN_BBIYAK.method_1436()) {
            if (client.field_1755 instanceof BbiyakBrowserScreen) continue;
            client.method_1507(new BbiyakBrowserScreen(class_2561.method_43471("screen.bbiyak_mc.browser")));
        }
    }
}
