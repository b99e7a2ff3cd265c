/*
 * Stand-in for Minecraft's Player: what the mod reads and writes of a player: name and profile,
 * game mode, position, item use, health and its attributes, absorption, food, experience,
 * inventory, offhand and the system messages shown to it.
 */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * Unlike the game's abstract Player, built from a level and a profile, this is a plain class built
 * from a name alone, and system messages are kept in a list rather than sent.
 */
public class Player {
    private final GameProfile profile;
    public GameType gameMode = GameType.SURVIVAL;
    private double x, y, z;
    public boolean usingItem;
    private float health = 20f;
    private float absorption;
    private final Map<String, AttributeInstance> attributes = Map.of(
            Attributes.MAX_HEALTH, new AttributeInstance(20), Attributes.ARMOR, new AttributeInstance(0));
    private final FoodData foodData = new FoodData();
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    private final Inventory inventory = new Inventory();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public final List<Component> messages = new ArrayList<>();

    public Player(String name) {
        this.profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
    }

    public GameProfile getGameProfile() { return profile; }
    public String getScoreboardName() { return profile.name(); }
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getZ() { return z; }

    public double distanceToSqr(Player other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isUsingItem() { return usingItem; }

    public AttributeInstance getAttribute(String attribute) { return attributes.get(attribute); }
    public float getMaxHealth() { return (float) attributes.get(Attributes.MAX_HEALTH).getValue(); }
    public int getArmorValue() { return (int) attributes.get(Attributes.ARMOR).getValue(); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0f, getMaxHealth()); }
    public boolean isDeadOrDying() { return health <= 0f; }
    public float getAbsorptionAmount() { return absorption; }
    /**
     * The game also caps absorption at the max-absorption attribute; here only negatives are
     * raised to zero.
     */
    public void setAbsorptionAmount(float absorption) { this.absorption = Math.max(0f, absorption); }
    public FoodData getFoodData() { return foodData; }

    public Inventory getInventory() { return inventory; }
    public ItemStack getOffhandItem() { return equipment.getOrDefault(EquipmentSlot.OFFHAND, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public void sendSystemMessage(Component message) { messages.add(message); }
}
