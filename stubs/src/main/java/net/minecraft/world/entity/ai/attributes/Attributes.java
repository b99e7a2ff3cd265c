/* Stand-in for Minecraft's Attributes: the two the mod reads, by id. */
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final String MAX_HEALTH = "minecraft:max_health";
    public static final String ARMOR = "minecraft:armor";

    private Attributes() {
    }
}
