/*
 * Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath and instantiates the
 * entrypoint classes they list.
 */
package net.fabricmc.loader.api;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Map<String, JsonObject> mods = new HashMap<>();

    private FabricLoader() throws Exception {
        // Only fabric.mod.json files on the class path count, so ids Fabric Loader reports as
        // built in, such as minecraft or java, are not loaded here.
        for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                mods.put(mod.get("id").getAsString(), mod);
            }
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            try {
                instance = new FabricLoader();
            } catch (Exception e) {
                throw new IllegalStateException("Could not read fabric.mod.json", e);
            }
        }
        return instance;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id))
                .map(mod -> () -> () -> mod.get("version")::getAsString);
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods.values()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    // Only a class with a no-argument constructor works here; Fabric Loader also
                    // accepts method and field references and language adapters.
                    out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + name, e);
                }
            }
        }
        return out;
    }
}
