package com.cybetra.bbiyakmc.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public class BBiYakMcClient implements ClientModInitializer {
    public static final class_304 OPEN_BBIYAK = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.bbiyak_mc.open",
            class_3675.class_307.field_1668,
            86,
            "key.categories.misc"
    ));

    @Override
    public void onInitializeClient() {
        // Prewarm only on success, so the shared browser already exists and is loading before the
        // screen first opens.
        McefLifecycle.scheduleForInit(success -> {
            if (success) {
                McefLifecycle.prewarmBrowser(BBiYakMcClient.BBIYAK_URL);
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(BBiYakMcClient::onClientTick);
    }

    private static void onClientTick(class_310 client) {
        // Pumped before the null check so the browser keeps processing even while field_1724 or
        // field_1687 is null.
        McefLifecycle.pumpMessageLoop();

        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        // Each true result toggles the screen: an open BbiyakBrowserScreen is closed, and anything
        // else is replaced by a new one.
        while (OPEN_BBIYAK.method_1436()) {
            if (client.field_1755 instanceof BbiyakBrowserScreen browserScreen) {
                browserScreen.method_25419();
            } else {
                client.method_1507(new BbiyakBrowserScreen(class_2561.method_43471("screen.bbiyak_mc.browser")));
            }
        }
    }

    public static final String BBIYAK_URL = "https://phone.example/?embed=mcef";

    public static final boolean FULLSCREEN_BROWSER = false;
}
