/* Stand-in for Minecraft's Items: the item kinds the mod and its host use, registered by id. */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item PAPER = register("paper");
    public static final Item IRON_PICKAXE = register("iron_pickaxe");
    public static final Item WHEAT = register("wheat");
    public static final Item DIAMOND_SWORD = register("diamond_sword");
    public static final Dyed STAINED_GLASS_PANE = new Dyed(register("gray_stained_glass_pane"));

    private Items() {
    }

    private static Item register(String path) {
        return BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath("minecraft", path), new Item());
    }

    /** One item per dye colour; only grey is stood in for. */
    public record Dyed(Item gray) {
    }
}
