/*
 * Stand-in for Minecraft's KeyMapping: a named key binding counting its presses. The host presses
 * a mapping found by name; the mod consumes the presses.
 */
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private int clickCount;

    /** The default key and category only matter to the controls screen, which is not stood in for. */
    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
    }

    public static KeyMapping register(KeyMapping mapping) {
        if (ALL.putIfAbsent(mapping.name, mapping) != null) throw new IllegalArgumentException("Duplicate key mapping " + mapping.name);
        return mapping;
    }

    /** The registered mapping of that name, or null. */
    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    /** One press of the bound key, as the game's input handler records it. */
    public void click() {
        clickCount++;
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
