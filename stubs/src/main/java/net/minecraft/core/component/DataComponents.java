/* Stand-in for Minecraft's DataComponents: the item components the mod sets. */
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomModelData;

/**
 * These keys are unregistered, unlike Minecraft's, which carry codecs.
 */
public final class DataComponents {
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("max_damage");
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("damage");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>("custom_model_data");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("enchantment_glint_override");

    private DataComponents() {
    }
}
