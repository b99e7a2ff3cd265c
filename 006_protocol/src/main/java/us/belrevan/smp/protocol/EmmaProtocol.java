package us.belrevan.smp.protocol;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Shared, client+server side identity for the custom management protocol.
 *
 * <p>Registers the serverbound and clientbound payload types and their codecs.
 */
public final class EmmaProtocol implements ModInitializer {

	/** Bump on any breaking payload/record change. */
	public static final int PROTOCOL_VERSION = 1;

	/** Namespace for all protocol identifiers. */
	public static final String NAMESPACE = "emma_smp";

	/**
	 * For example, id("hello") yields emma_smp:hello.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(NAMESPACE, path);
	}

	/**
	 * Read and written only inside the synchronized register(), so the lock alone guards it.
	 */
	private static boolean registered;

	/**
	 * Registers all payload types once; later calls do nothing, since the
	 * payload-type registry does not accept the same id twice.
	 */
	public static synchronized void register() {
		if (registered) {
			return;
		}
		// Set before any registration runs, so if one of them throws, later calls return early and
		// the remaining types are never retried.
		registered = true;

		// Serverbound play types, the two payloads a client may send. Adding, removing or changing
		// a codec here or below needs a PROTOCOL_VERSION bump.
		PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s = PayloadTypeRegistry.serverboundPlay();
		c2s.register(Payloads.Hello.TYPE, Payloads.Hello.CODEC);
		c2s.register(Payloads.Request.TYPE, Payloads.Request.CODEC);

		// Clientbound play types, sent from server to client. Each must be registered before it
		// can be sent or received.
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
	}

	/**
	 * {@link ModInitializer} hook that registers the protocol payloads.
	 * {@link #register()} is idempotent, so other call sites stay no-ops.
	 */
	@Override
	public void onInitialize() {
		register();
	}
}
