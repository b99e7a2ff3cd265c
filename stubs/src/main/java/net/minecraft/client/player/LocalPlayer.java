/* Stand-in for Minecraft's LocalPlayer: the player this client controls, and its respawn requests. */
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public int respawnRequests;

    public LocalPlayer(String name) {
        super(name);
    }

    /** Asks the server to respawn; the server answers by restoring health. */
    public void respawn() {
        respawnRequests++;
    }
}
