/* Stand-in for Minecraft's BuiltInRegistries: the item registry, where an unknown id gives air. */
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    private BuiltInRegistries() {
    }

    public static final class ItemRegistry {
        private final Map<Identifier, Item> items = new LinkedHashMap<>();

        public Item register(Identifier id, Item item) {
            // A repeated id replaces the item here; Minecraft's registries refuse duplicates and
            // freeze after startup.
            items.put(id, item);
            return item;
        }

        public Item getValue(Identifier id) {
            return items.getOrDefault(id, Items.AIR);
        }

        public Identifier getKey(Item item) {
            return items.entrySet().stream().filter(e -> e.getValue() == item).map(Map.Entry::getKey)
                    .findFirst().orElse(Identifier.fromNamespaceAndPath("minecraft", "air"));
        }
    }
}
