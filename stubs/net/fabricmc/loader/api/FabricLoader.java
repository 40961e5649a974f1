/*
 * Stand-in for the Fabric loader: it finds every fabric.mod.json on the class path, keeps the
 * mods by id, creates the entrypoint objects they name, and gives the config folder, which is
 * "config" under the working directory unless the fabric.configDir property says otherwise.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // A later fabric.mod.json with the same id silently replaces the earlier one
                    // here, whereas the Fabric loader reports duplicate mods as an error.
                    mods.put(json.get("id").getAsString(), new ModContainer(json));
                }
            }
        } catch (IOException | VersionParsingException failure) {
            throw new IllegalStateException("Cannot read fabric.mod.json", failure);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    public Path getConfigDir() {
        Path dir = Path.of(System.getProperty("fabric.configDir", "config"));
        try {
            return Files.createDirectories(dir);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    /** Creates the classes each mod lists under the entrypoint key, as the loader does at start. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    // Every entrypoint here must be a class with a no-argument constructor;
                    // Fabric's default adapter also accepts "Class::member" references and reports
                    // failures as EntrypointException.
                    result.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, failure);
                }
            }
        }
        return result;
    }
}
