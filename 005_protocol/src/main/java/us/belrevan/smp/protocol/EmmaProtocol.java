package us.belrevan.smp.protocol;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Central registration point for the mod's payload types, so each side knows
 * how to encode what it sends and decode what it receives. Direction is fixed:
 * clientbound types go {@code PayloadTypeRegistry.clientboundPlay()},
 * serverbound ones go {@code serverboundPlay()}.
 */
public final class EmmaProtocol implements ModInitializer {
    /** Bump when the wire contract changes incompatibly. */
    public static final int PROTOCOL_VERSION = 1;

    /**
     * Every payload id uses this namespace, so changing it changes all ids and both sides must
     * agree.
     */
    public static final String NAMESPACE = "maple_smp";

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    private static boolean registered;

    /** Common entrypoint — payload type registration. */
    @Override
    public void onInitialize() {
        register();
    }

    /** Idempotent — safe to call more than once. */
    public static synchronized void register() {
        // Because the method is synchronized, only one caller can see the flag unset, so each type
        // is registered once even when called from several threads.
        if (registered) return;
        // The flag is set before any registration runs, so if one of the calls below throws, later
        // calls return early and do not retry the rest.
        registered = true;

        // serverbound
        PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s = PayloadTypeRegistry.serverboundPlay();
        c2s.register(Payloads.Hello.TYPE, Payloads.Hello.CODEC);
        c2s.register(Payloads.Request.TYPE, Payloads.Request.CODEC);

        // clientbound
        PayloadTypeRegistry<RegistryFriendlyByteBuf> s2c = PayloadTypeRegistry.clientboundPlay();
        s2c.register(Payloads.Welcome.TYPE, Payloads.Welcome.CODEC);
        s2c.register(Payloads.JobsSnapshot.TYPE, Payloads.JobsSnapshot.CODEC);
        s2c.register(Payloads.JobDetail.TYPE, Payloads.JobDetail.CODEC);
        s2c.register(Payloads.QuestsSnapshot.TYPE, Payloads.QuestsSnapshot.CODEC);
        s2c.register(Payloads.Leaderboard.TYPE, Payloads.Leaderboard.CODEC);
        s2c.register(Payloads.TeleportSnapshot.TYPE, Payloads.TeleportSnapshot.CODEC);
        s2c.register(Payloads.HudUpdate.TYPE, Payloads.HudUpdate.CODEC);
        s2c.register(Payloads.OpenScreen.TYPE, Payloads.OpenScreen.CODEC);
        s2c.register(Payloads.SelfHat.TYPE, Payloads.SelfHat.CODEC);
        s2c.register(Payloads.LandSnapshot.TYPE, Payloads.LandSnapshot.CODEC);
        s2c.register(Payloads.LandHud.TYPE, Payloads.LandHud.CODEC);
        s2c.register(Payloads.PvpSnapshot.TYPE, Payloads.PvpSnapshot.CODEC);
        s2c.register(Payloads.PvpClaims.TYPE, Payloads.PvpClaims.CODEC);
        s2c.register(Payloads.StoryJournal.TYPE, Payloads.StoryJournal.CODEC);
        s2c.register(Payloads.StoryHud.TYPE, Payloads.StoryHud.CODEC);
        s2c.register(Payloads.DirectorSnapshot.TYPE, Payloads.DirectorSnapshot.CODEC);
        s2c.register(Payloads.StoryState.TYPE, Payloads.StoryState.CODEC);
        s2c.register(Payloads.StoryReply.TYPE, Payloads.StoryReply.CODEC);
        s2c.register(Payloads.WorldsState.TYPE, Payloads.WorldsState.CODEC);
    }
}
