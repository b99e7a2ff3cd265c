/* Stand-in for Minecraft's ItemStack: an item, a count and data components. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public int getDamageValue() { return components.containsKey(DataComponents.DAMAGE) ? get(DataComponents.DAMAGE) : 0; }
    public int getMaxDamage() { return components.containsKey(DataComponents.MAX_DAMAGE) ? get(DataComponents.MAX_DAMAGE) : 0; }
    /**
     * The game falls back to the item's own glint, as from enchantments, when no override is set;
     * here only an override of true gives foil.
     */
    public boolean hasFoil() { return Boolean.TRUE.equals(get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE)); }
}
