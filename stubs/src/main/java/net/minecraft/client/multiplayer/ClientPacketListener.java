/*
 * Stand-in for Minecraft's ClientPacketListener, the connection to a stand-in server: the
 * channels the server accepts (none for a server without the mod), the commands and payloads it
 * received, its online players, and delivery of a payload it sends through the clientbound codec.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final Set<Identifier> channels;
    public final List<String> commands = new ArrayList<>();
    public final List<CustomPacketPayload> payloads = new ArrayList<>();
    public final List<PlayerInfo> onlinePlayers = new ArrayList<>();

    public ClientPacketListener(Set<Identifier> channels) {
        this.channels = channels;
    }

    public boolean accepts(Identifier channel) {
        return channels.contains(channel);
    }

    public void sendCommand(String command) {
        commands.add(command);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    /** The server side keeps a payload the client sent. */
    public void received(CustomPacketPayload payload) {
        payloads.add(payload);
    }

    /** The server sends a payload: encoded and decoded with its clientbound codec, then received. */
    public void deliver(CustomPacketPayload payload) {
        ClientPlayNetworking.handle(PayloadTypeRegistry.clientboundPlay().transfer(payload));
    }
}
