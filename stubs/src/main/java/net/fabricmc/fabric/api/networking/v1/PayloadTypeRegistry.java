/*
 * Stand-in for Fabric API's PayloadTypeRegistry: the serverbound and clientbound play registries
 * of payload id to codec. A second registration of one id is refused.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();

    private final Map<Identifier, StreamCodec<? super B, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    /**
     * Returns nothing here, where Fabric API's register returns the type paired with its codec.
     */
    public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                                      StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered!");
        }
    }

    public synchronized boolean contains(Identifier id) {
        return codecs.containsKey(id);
    }

    /** Encodes the payload with its registered codec and decodes it back from those bytes. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends CustomPacketPayload> T transfer(T payload) {
        // The round trip through a fresh buffer exists only in this stub, standing in for the
        // network; Fabric API's registry has no such method.
        StreamCodec<? super B, T> codec = (StreamCodec<? super B, T>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Unregistered payload " + payload.type().id());
        B buffer = (B) new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        T decoded = codec.decode(buffer);
        if (buffer.readableBytes() != 0) throw new IllegalStateException("Payload " + payload.type().id() + " left bytes unread");
        return decoded;
    }
}
