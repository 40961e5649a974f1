/*
 * Stand-in for the game's language: English names from each loaded mod's
 * assets/<id>/lang/en_us.json, plus the names the stand-in registries give their entries.
 */
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> names = new HashMap<>();

    /**
     * Only each mod's en_us file is read here, while the game loads the selected language from its
     * resource packs.
     */
    private Language() {
        for (var mod : FabricLoader.getInstance().getAllMods()) {
            var stream = Language.class.getClassLoader()
                    .getResourceAsStream("assets/" + mod.getMetadata().getId() + "/lang/en_us.json");
            if (stream == null) continue;
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                        .forEach(entry -> names.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (IOException ignored) {
            }
        }
        // The game's potency names that effect captions ask for: potion.potency.1 is "II".
        String[] numerals = {"II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        for (int i = 0; i < numerals.length; i++) names.putIfAbsent("potion.potency." + (i + 1), numerals[i]);
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return names.getOrDefault(key, key);
    }

    public void define(String key, String name) {
        names.putIfAbsent(key, name);
    }

    /**
     * The result keeps only plain characters and drops styles, unlike the game's version, which
     * orders styled text for display.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String plain = text.getString();
        return () -> plain;
    }
}
