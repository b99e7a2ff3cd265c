/*
 * Copies one player's HUD figures, stats, hotbar and quests to a binary file so that spectating
 * accounts whose names contain "camera" can show the same HUD. tick decides each client's role: a
 * non-spectator writes a snapshot every second tick, and a camera spectator reads and applies it
 * on the same cadence, also requesting leaderboards and leaving death screens. writeSnapshot and
 * readSnapshot must keep exactly the same field order, and the presence flags decide which
 * optional sections follow. Reading writes straight into ClientState and the local player, and
 * mirrorActive reports whether a recent valid snapshot was seen.
 */
package us.belrevan.smp.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import us.belrevan.smp.protocol.Payloads;

/**
 * Mirrors the primary player's HUD + stats into the file layer for camera accounts.
 *
 * <p>Camera accounts (names containing "camera") in spectator mode read the HUD
 * state from a shared file instead of their own session. The <em>primary</em>
 * player's client writes a binary snapshot to disk every 2 ticks; camera clients
 * read and apply it at the same rate, giving a 10 Hz HUD mirror.
 *
 * <p>Snapshot file: {@code emma_hud_sync.bin}. Magic {@code 0x454D4831}.
 */
public final class CameraHudSync {
    private static final int MAGIC = 0x454D4831; // "EMH1"
    /**
     * A snapshot whose timestamp differs from now by more than this is ignored, and the mirror
     * drops once no valid read has happened for this long.
     */
    private static final long STALE_MS = 15_000L;
    private static final Path SYNC_FILE = SharedSyncDir.file("emma_hud_sync.bin");
    private static final Path TMP_FILE  = SharedSyncDir.file("emma_hud_sync.bin.tmp");

    /**
     * Volatile so other threads see the current value; it is set only by tick and readSnapshot,
     * and cleared by reset.
     */
    private static volatile boolean mirrorActive;
    private static volatile long lastValidReadMs;
    /**
     * A shared tick count that drives every modulo schedule below; it counts only ticks where a
     * player and level exist.
     */
    private static int tickCounter;

    // Track the tick a death screen first appeared, so respawn attempts can be spaced out.
    private static int deathScreenSinceTick = -1;
    private static final int RESPAWN_RETRY_TICKS = 20;

    private CameraHudSync() {}

    public static boolean isMirrorActive() { return mirrorActive; }

    public static void reset() {
        mirrorActive = false;
        lastValidReadMs = 0;
    }

    public static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) { mirrorActive = false; return; }
        tickCounter++;

        // The role is decided only by the scoreboard name, compared in lower case.
        String pname = player.getScoreboardName().toLowerCase();
        boolean isCameraAccount = pname.contains("camera");

        if (player.isSpectator() && isCameraAccount) {
            // Dismiss any stray confirm dialog.
            if (mc.gui.screen() instanceof ConfirmScreen && tickCounter % 20 == 0) {
                mc.gui.setScreen(null);
            }
            // Refresh the top leaderboards every 160 ticks, alternating between the two.
            if (ClientState.connected()) {
                // While topLevels is still null this requests on every tick; once it is set, it
                // refreshes on ticks that are multiples of 160.
                if (ClientState.topLevels == null || tickCounter % 160 == 0) {
                    EmmaClient.request("top", "");
                } else if (ClientState.topBal == null || tickCounter % 160 == 80) {
                    EmmaClient.request("top", "baltop");
                }
            }
            // Reads on even ticks to match the writer's rate.
            if (tickCounter % 2 == 0) readSnapshot(player);
            dismissDeathScreen(mc, player);
        } else {
            // Any client that is not a camera spectator reports no mirror, even if it is a
            // spectator.
            mirrorActive = false;
            // Primary player: warm up job/quest data and write the HUD snapshot
            // for any camera accounts.
            if (!player.isSpectator()) {
                // Job and quest data are requested while jobs is null and every 100 ticks after
                // that, so the snapshot has content to copy.
                if (ClientState.connected() && (ClientState.jobs == null || tickCounter % 100 == 0)) {
                    EmmaClient.request("jobs", "");
                    EmmaClient.request("quests", "");
                }
                // A non-camera spectator neither writes nor reads.
                if (tickCounter % 2 == 0) writeSnapshot(player);
            }
        }
    }

    /**
     * Camera accounts should never stay on the death screen. While it is shown,
     * a respawn is requested every {@value #RESPAWN_RETRY_TICKS} ticks, and the
     * screen is closed once the player is no longer dead.
     */
    private static void dismissDeathScreen(Minecraft mc, LocalPlayer player) {
        boolean onDeathScreen = mc.gui.screen() instanceof DeathScreen;
        if (!onDeathScreen) {
            // Clearing the mark means the next death screen starts a new retry schedule.
            deathScreenSinceTick = -1;
            return;
        }
        // The first tick on the screen gives age 0, so a respawn is sent right away, then again at
        // ages 20, 40 and so on.
        if (deathScreenSinceTick < 0) deathScreenSinceTick = tickCounter;
        int age = tickCounter - deathScreenSinceTick;
        // Only act on the retry tick.
        if (age % RESPAWN_RETRY_TICKS != 0) return;
        player.respawn();
        // Close the death screen if we're no longer dead; otherwise wait for the next retry tick.
        if (!player.isDeadOrDying()) {
            mc.gui.setScreen(null);
        }
    }

    private static void writeSnapshot(LocalPlayer player) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            try (DataOutputStream out = new DataOutputStream(baos)) {
                // Layout: magic, timestamp, optional hud, land, story and jobs sections, fixed
                // player stats, selected slot, nine hotbar stacks, offhand, then optional quests.
                out.writeInt(MAGIC);
                out.writeLong(System.currentTimeMillis());

                Payloads.HudUpdate hud = ClientState.hud;
                // Each optional section is preceded by a boolean, and the reader consumes fields
                // only when it is true.
                out.writeBoolean(hud != null);
                if (hud != null) {
                    out.writeUTF(hud.balance());
                    out.writeDouble(hud.hearts());
                    out.writeDouble(hud.maxHearts());
                    out.writeBoolean(hud.lifestealEnabled());
                    out.writeBoolean(hud.lifestealHere());
                }

                Payloads.LandHud land = ClientState.landHud;
                out.writeBoolean(land != null);
                if (land != null) {
                    out.writeUTF(land.name());
                    out.writeInt(land.color());
                }

                Payloads.StoryHud story = ClientState.storyHud;
                out.writeBoolean(story != null);
                if (story != null) {
                    out.writeUTF(story.region());
                    out.writeInt(story.tier());
                    out.writeUTF(story.siege());
                    out.writeInt(story.siegeSeconds());
                    out.writeInt(story.siegeAlive());
                }

                Payloads.JobsSnapshot jobs = ClientState.jobs;
                out.writeBoolean(jobs != null);
                if (jobs != null) {
                    out.writeInt(jobs.joinedCount());
                    out.writeInt(jobs.maxJobs());
                    out.writeDouble(jobs.points());
                    out.writeUTF(jobs.currencySymbol());
                    // Only joined jobs are written, and their count comes from the filtered list,
                    // not from joinedCount.
                    List<Payloads.JobEntry> joined = jobs.jobs().stream().filter(Payloads.JobEntry::joined).toList();
                    out.writeInt(joined.size());
                    for (Payloads.JobEntry j : joined) {
                        out.writeUTF(j.id());
                        out.writeUTF(j.name());
                        out.writeInt(j.color());
                        out.writeUTF(j.icon());
                        out.writeInt(j.level());
                        out.writeInt(j.maxLevel());
                        out.writeDouble(j.xp());
                        out.writeDouble(j.xpNeeded());
                        out.writeUTF(j.title());
                    }
                }

                out.writeFloat(player.getHealth());
                out.writeFloat(player.getMaxHealth());
                out.writeFloat(player.getAbsorptionAmount());
                out.writeInt(player.getArmorValue());

                out.writeInt(player.getFoodData().getFoodLevel());
                out.writeFloat(player.getFoodData().getSaturationLevel());
                out.writeInt(player.experienceLevel);
                out.writeFloat(player.experienceProgress);
                out.writeInt(player.totalExperience);

                out.writeInt(player.getInventory().getSelectedSlot());
                for (int i = 0; i < 9; i++) {
                    writeStack(out, player.getInventory().getItem(i));
                }
                writeStack(out, player.getOffhandItem());

                Payloads.QuestsSnapshot quests = ClientState.quests;
                out.writeBoolean(quests != null);
                if (quests != null) {
                    out.writeLong(quests.resetsInSeconds());
                    List<Payloads.QuestEntry> qList = quests.quests();
                    out.writeInt(qList.size());
                    for (Payloads.QuestEntry q : qList) {
                        out.writeUTF(q.jobId());
                        out.writeUTF(q.questId());
                        out.writeUTF(q.name());
                        out.writeInt(q.progress());
                        out.writeInt(q.goal());
                        out.writeBoolean(q.done());
                        out.writeUTF(q.reward());
                    }
                }
            }
            // Writing to a temp file and then moving it atomically means a reader sees either the
            // old file or the whole new one.
            Files.write(TMP_FILE, baos.toByteArray());
            Files.move(TMP_FILE, SYNC_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {}
    }

    private static void readSnapshot(LocalPlayer player) {
        long now = System.currentTimeMillis();
        try {
            Path syncFile = SharedSyncDir.read("emma_hud_sync.bin");
            if (!Files.isRegularFile(syncFile)) {
                // A missing file clears the mirror only after STALE_MS without a valid read, so
                // short gaps do not flicker the HUD.
                if (now - lastValidReadMs > STALE_MS) mirrorActive = false;
                return;
            }
            byte[] bytes = Files.readAllBytes(syncFile);
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                // A wrong magic returns without touching mirrorActive or lastValidReadMs.
                if (in.readInt() != MAGIC) return;
                long ts = in.readLong();
                // The absolute difference also rejects timestamps too far in the future, which
                // protects against clock skew between clients.
                if (Math.abs(now - ts) > STALE_MS) {
                    if (now - lastValidReadMs > STALE_MS) mirrorActive = false;
                    return;
                }
                lastValidReadMs = now;
                mirrorActive = true;

                if (in.readBoolean()) {
                    // An absent section leaves the earlier ClientState value in place rather than
                    // clearing it.
                    ClientState.hud = new Payloads.HudUpdate(in.readUTF(), in.readDouble(), in.readDouble(), in.readBoolean(), in.readBoolean());
                }
                if (in.readBoolean()) {
                    ClientState.landHud = new Payloads.LandHud(in.readUTF(), in.readInt());
                }
                if (in.readBoolean()) {
                    ClientState.storyHud = new Payloads.StoryHud(in.readUTF(), in.readInt(), in.readUTF(), in.readInt(), in.readInt());
                }
                if (in.readBoolean()) {
                    int joinedCount = in.readInt();
                    int maxJobs = in.readInt();
                    double points = in.readDouble();
                    String sym = in.readUTF();
                    int n = in.readInt();
                    List<Payloads.JobEntry> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // Entries are rebuilt with an empty list and joined set to true, since
                        // only joined jobs were written; the argument order must match the
                        // writer's field order.
                        list.add(new Payloads.JobEntry(in.readUTF(), in.readUTF(), in.readInt(), in.readUTF(),
                                List.of(), true, in.readInt(), in.readInt(), in.readDouble(), in.readDouble(), in.readUTF()));
                    }
                    ClientState.jobs = new Payloads.JobsSnapshot(list, joinedCount, maxJobs, points, sym);
                }

                float health = in.readFloat();
                float maxHealth = in.readFloat();
                float absorption = in.readFloat();
                int armor = in.readInt();
                int food = in.readInt();
                float sat = in.readFloat();
                int xpLevel = in.readInt();
                float xpProg = in.readFloat();
                int totalXp = in.readInt();
                int selSlot = in.readInt();

                // Max health and armour are set as attribute base values, and max health is
                // applied before health.
                AttributeInstance maxHealthAttr = player.getAttribute(Attributes.MAX_HEALTH);
                if (maxHealthAttr != null) maxHealthAttr.setBaseValue(maxHealth);
                // A health of zero is not applied.
                if (health > 0) player.setHealth(health);
                player.setAbsorptionAmount(absorption);
                AttributeInstance armorAttr = player.getAttribute(Attributes.ARMOR);
                if (armorAttr != null) armorAttr.setBaseValue(armor);
                player.getFoodData().setFoodLevel(food);
                player.getFoodData().setSaturation(sat);
                player.experienceLevel = xpLevel;
                player.experienceProgress = xpProg;
                player.totalExperience = totalXp;

                // An out-of-range slot index is ignored, but the hotbar is still overwritten.
                if (selSlot >= 0 && selSlot < 9) player.getInventory().setSelectedSlot(selSlot);
                for (int i = 0; i < 9; i++) {
                    player.getInventory().setItem(i, readStack(in));
                }
                player.setItemSlot(EquipmentSlot.OFFHAND, readStack(in));

                // Quests (read if present)
                if (in.available() > 0 && in.readBoolean()) {
                    long resets = in.readLong();
                    int qn = in.readInt();
                    List<Payloads.QuestEntry> qList = new ArrayList<>(qn);
                    for (int i = 0; i < qn; i++) {
                        qList.add(new Payloads.QuestEntry(in.readUTF(), in.readUTF(), in.readUTF(),
                                in.readInt(), in.readInt(), in.readBoolean(), in.readUTF()));
                    }
                    ClientState.quests = new Payloads.QuestsSnapshot(qList, resets);
                }
            }
        } catch (Exception ignored) {}
    }

    private static void writeStack(DataOutputStream out, ItemStack stack) throws Exception {
        // Empty and null stacks share the empty-id marker, which readStack turns back into an
        // empty stack.
        if (stack == null || stack.isEmpty()) {
            out.writeUTF("");
            return;
        }
        // Only the id, count, damage, max damage and glint are carried, so other item data is not
        // mirrored.
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        out.writeUTF(id == null ? "" : id.toString());
        out.writeInt(stack.getCount());
        out.writeInt(stack.getDamageValue());
        out.writeInt(stack.getMaxDamage());
        out.writeBoolean(stack.hasFoil());
    }

    private static ItemStack readStack(DataInputStream in) throws Exception {
        String idStr = in.readUTF();
        // No further fields follow an empty id, which matches writeStack.
        if (idStr.isEmpty()) return ItemStack.EMPTY;
        int count = in.readInt();
        int dmg = in.readInt();
        int maxDmg = in.readInt();
        boolean foil = in.readBoolean();
        Identifier id = Identifier.tryParse(idStr);
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
        // An id that does not parse, or that resolves to air, gives an empty stack; the remaining
        // fields have already been read, so the stream stays aligned.
        if (item == Items.AIR) return ItemStack.EMPTY;
        ItemStack st = new ItemStack(item, count);
        // Damage values are only set when positive, so zero leaves the new stack's defaults.
        if (maxDmg > 0) st.set(DataComponents.MAX_DAMAGE, maxDmg);
        if (dmg > 0) st.set(DataComponents.DAMAGE, dmg);
        if (foil) st.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return st;
    }
}
