/* Stand-in for Minecraft's PlayerInfo: one row of the server's player list. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private final GameType gameMode;
    private final int latency;

    /**
     * Minecraft's constructor takes no mode or latency; packets set them.
     */
    public PlayerInfo(GameProfile profile, GameType gameMode, int latency) {
        this.profile = profile;
        this.gameMode = gameMode;
        this.latency = latency;
    }

    public GameProfile getProfile() { return profile; }
    public GameType getGameMode() { return gameMode; }
    public int getLatency() { return latency; }
}
