// Stand-in for Minecraft's text: translations come from assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public interface class_2561 {
    String getString();

    static class_5250 method_43470(String literal) { return new class_5250(literal); }

    /** Translated text from the language file of any namespace the key names; the key itself where none has it. */
    static class_5250 method_43471(String key) {
        for (String namespace : key.split("\\.")) {
            URL file = class_2561.class.getClassLoader().getResource("assets/" + namespace + "/lang/en_us.json");
            if (file == null) continue;
            try (Reader in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                JsonObject lang = JsonParser.parseReader(in).getAsJsonObject();
                if (lang.has(key)) return new class_5250(lang.get(key).getAsString());
            } catch (IOException ignored) {
                // falls back to the key
            }
        }
        return new class_5250(key);
    }
}
