/*
 * Registers every custom network payload with Fabric so client and server can encode and decode
 * them during the play phase. Client-to-server types go to the serverbound registry and
 * server-to-client types to the clientbound one, each paired with its codec from Payloads.
 * Fabric's entry point and direct callers both end up in register, which runs its body once.
 */
package us.belrevan.smp.protocol;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class EmmaProtocol implements ModInitializer {
    public static final int PROTOCOL_VERSION = 1;
    public static final String NAMESPACE = "emma_smp";
    /**
     * Read and written only inside the synchronized register, so the lock makes the check and the
     * set visible across threads.
     */
    private static boolean registered;

    /**
     * Builds identifiers in this mod's namespace, for example id("hello") gives emma_smp:hello.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    @Override
    public void onInitialize() {
        register();
    }

    public static synchronized void register() {
        // Fabric rejects registering the same payload type twice, so later calls return here. The
        // flag is set before any registration, so if one throws, a retry still returns early.
        if (registered) return;
        registered = true;

        // Serverbound payloads are the ones a client may send to the server; only these three are
        // registered here.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s = PayloadTypeRegistry.serverboundPlay();
        c2s.register(Payloads.Hello.TYPE, Payloads.Hello.CODEC);
        c2s.register(Payloads.Request.TYPE, Payloads.Request.CODEC);

        c2s.register(Payloads.BlockProtectionRequest.TYPE, Payloads.BlockProtectionRequest.CODEC);

        // Clientbound payloads are the ones the server sends to clients.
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
        s2c.register(Payloads.BlockProtection.TYPE, Payloads.BlockProtection.CODEC);

        s2c.register(Payloads.PvpClaims.TYPE, Payloads.PvpClaims.CODEC);

        s2c.register(Payloads.StoryJournal.TYPE, Payloads.StoryJournal.CODEC);
        s2c.register(Payloads.StoryHud.TYPE, Payloads.StoryHud.CODEC);
        s2c.register(Payloads.DirectorSnapshot.TYPE, Payloads.DirectorSnapshot.CODEC);
        s2c.register(Payloads.StoryState.TYPE, Payloads.StoryState.CODEC);
        s2c.register(Payloads.StoryReply.TYPE, Payloads.StoryReply.CODEC);

        s2c.register(Payloads.Companion.TYPE, Payloads.Companion.CODEC);

        s2c.register(Payloads.WorldsState.TYPE, Payloads.WorldsState.CODEC);
        s2c.register(Payloads.QuestBook.TYPE, Payloads.QuestBook.CODEC);
    }
}
