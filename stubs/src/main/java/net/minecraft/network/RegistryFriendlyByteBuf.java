/*
 * Stand-in for Minecraft's RegistryFriendlyByteBuf, the buffer play payloads are coded with; the
 * game's registry access is not needed by the mod.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
