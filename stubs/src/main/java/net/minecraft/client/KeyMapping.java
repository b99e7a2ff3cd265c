/*
 * Stand-in for Minecraft's KeyMapping: a named key binding counting its presses. The host presses
 * a key by its GLFW key code, as the game's keyboard handler does; the mod consumes the presses.
 */
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final int key;
    private int clickCount;

    /** The category only matters to the controls screen, which is not stood in for; the default key stays bound. */
    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.key = defaultKey;
    }

    public static KeyMapping register(KeyMapping mapping) {
        if (ALL.putIfAbsent(mapping.name, mapping) != null) throw new IllegalArgumentException("Duplicate key mapping " + mapping.name);
        return mapping;
    }

    /** One press of a key, counted on every mapping bound to it, as the game's keyboard handler records it. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
