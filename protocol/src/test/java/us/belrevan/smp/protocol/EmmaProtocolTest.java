/*
 * Tests the payload protocol. Every payload must be registered in its own direction and survive an
 * encode/decode round trip unchanged. Malformed input must be refused: list counts outside 0 to
 * 4096, client-sent strings over the length limit, and a PvP snapshot of another version.
 * SERVERBOUND and CLIENTBOUND hold one sample of each payload type under test.
 */
package us.belrevan.smp.protocol;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EmmaProtocolTest {
    /**
     * Three server-bound payloads; the registration test also checks that none of them is
     * registered client-bound.
     */
    static final List<CustomPacketPayload> SERVERBOUND = List.of(
            new Payloads.Hello(1, "1.0.0"), new Payloads.Request("job_detail", "miner"),
            new Payloads.BlockProtectionRequest());
    /**
     * The samples use values that only survive a codec of the right width: Long.MAX_VALUE and
     * Long.MIN_VALUE, 1L << 40, task counts above the int range, and non-ASCII text.
     */
    static final List<CustomPacketPayload> CLIENTBOUND = List.of(
            new Payloads.Welcome(1, "2.3", List.of("claims", "story")),
            new Payloads.JobsSnapshot(List.of(new Payloads.JobEntry("miner", "Miner", 0xAABBCC, "minecraft:iron_pickaxe",
                    List.of("Mine ores", "é ✓"), true, 3, 50, 12.25, 120, "Apprentice")), 1, 3, 42.5, "$"),
            new Payloads.JobDetail("miner", List.of(new Payloads.ActionLine("break", "minecraft:stone", 1.5, 2, 0.25))),
            new Payloads.QuestsSnapshot(List.of(new Payloads.QuestEntry("miner", "q1", "Mine 10", 3, 10, false, "$5")), 3725L),
            new Payloads.Leaderboard("baltop", "Richest", List.of(new Payloads.BoardEntry(1, "Emma", "$10"))),
            new Payloads.TeleportSnapshot(List.of(new Payloads.Location("base", "minecraft:overworld", -5, 64, 300)), 3,
                    List.of(new Payloads.Location("spawn", "minecraft:overworld", 0, 70, 0)),
                    List.of(new Payloads.TpaRequest("Bob", true, 30)), List.of("Bob", "Cy"), true),
            new Payloads.HudUpdate("$1,250", 9.5, 20, true, false),
            new Payloads.OpenScreen("land"),
            new Payloads.SelfHat("crown"),
            new Payloads.LandSnapshot("minecraft:overworld", 10, -3, 1, List.of(0, 1, 0, 0, 1, 0, 0, 0, 2),
                    List.of(new Payloads.LandGuild("Oak", "OAK", 0x00FF00, 1)), "Oak", "Leader", 2, 10, "$5", "At war",
                    true, List.of(4), 1, 2, true, 10, -3),
            new Payloads.LandHud("Oak", 0x00FF00),
            new Payloads.PvpSnapshot(Payloads.PvpSnapshot.VERSION, "Oak", "Leader", true, List.of("Emma"), List.of("Elm"),
                    List.of("Ash"), 10, 20, true, 2, "Ash", 3, false,
                    List.of(new Payloads.PvpPlayer("Bob", "uuid", "Ash", 3, true, false, true)), "Ash", true, "siege",
                    Long.MAX_VALUE, 4, 1, List.of(new Payloads.PvpCapture("minecraft:overworld", -1, 2, "Ash", "Bob",
                    false, 5, 10, true)), List.of(Long.MIN_VALUE, 7L), List.of(-1L)),
            new Payloads.BlockProtection(2, "minecraft:the_nether", -100, 200, 4, List.of(1L, -2L)),
            new Payloads.PvpClaims("Ash", "Ash", 3, true, "", List.of(new Payloads.ClaimChunk("minecraft:overworld", 1, -1, 5))),
            new Payloads.StoryJournal(List.of(new Payloads.StoryArc("a1", "Wolves", "They howl.", true)), 2, "North", 3,
                    List.of(new Payloads.JournalEntry(90L, "a1", "", "The pack came."))),
            new Payloads.StoryHud("North", 2, "Siege", 125, 3),
            new Payloads.DirectorSnapshot(true, 3, 5, 60L, true,
                    List.of(new Payloads.DirectorArc("a1", "Wolves", false, List.of("spawn", "howl"))),
                    List.of(new Payloads.DirectorRegion("n", "North", 1L << 40, 2, 1)),
                    List.of(new Payloads.DirectorSiege(9, "Siege", 125, 3)),
                    List.of(new Payloads.DirectorLog(7, 30L, "Emma", "weather rain", true, false))),
            new Payloads.StoryState(Payloads.StoryState.VERSION, "{\"arcs\":[]}"),
            new Payloads.StoryReply(4, false, List.of("no such arc")),
            new Payloads.Companion("{}"),
            new Payloads.WorldsState(Payloads.WorldsState.VERSION, "{\"worlds\":[]}"),
            new Payloads.QuestBook(List.of(new Payloads.QuestBookChapter("c1", "Start", "First steps", "minecraft:paper",
                    List.of(new Payloads.QuestBookQuest("q1", "Wood", "Chop", "minecraft:oak_log", Payloads.QuestBookQuest.ACTIVE,
                            List.of(new Payloads.QuestBookTask("Logs", 3_000_000_000L, 5_000_000_000L)),
                            List.of("$5"), List.of("q0")))))));

    @BeforeAll
    static void register() {
        // Runs once, before any test, so the registries are filled when the tests read them.
        EmmaProtocol.register();
    }

    @Test
    void registersEveryPayloadOnceInItsDirection() {
        // A second registration, through the entrypoint, must not throw.
        assertDoesNotThrow(() -> new EmmaProtocol().onInitialize());
        for (CustomPacketPayload p : SERVERBOUND) {
            assertTrue(PayloadTypeRegistry.serverboundPlay().contains(p.type().id()), p.type().id().toString());
            assertTrue(!PayloadTypeRegistry.clientboundPlay().contains(p.type().id()));
        }
        for (CustomPacketPayload p : CLIENTBOUND) {
            assertTrue(PayloadTypeRegistry.clientboundPlay().contains(p.type().id()), p.type().id().toString());
        }
        assertEquals("emma_smp:hello", Payloads.Hello.TYPE.id().toString());
    }

    @Test
    void everyPayloadSurvivesItsCodec() {
        // Each payload is encoded and decoded through its registry; assertEquals relies on the
        // payloads' equals.
        for (CustomPacketPayload p : SERVERBOUND) assertEquals(p, PayloadTypeRegistry.serverboundPlay().transfer(p));
        for (CustomPacketPayload p : CLIENTBOUND) assertEquals(p, PayloadTypeRegistry.clientboundPlay().transfer(p));
    }

    static RegistryFriendlyByteBuf buf() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void listCountsOutsideZeroTo4096AreRefused() {
        for (int count : new int[]{4097, -1}) {
            RegistryFriendlyByteBuf buf = buf();
            // A Welcome prefix of protocol 1 and mod version "v", followed by a list count that
            // must be rejected on decode.
            buf.writeVarInt(1).writeUtf("v").writeVarInt(count);
            assertThrows(IllegalArgumentException.class, () -> Payloads.Welcome.CODEC.decode(buf), "count " + count);
        }
        RegistryFriendlyByteBuf full = buf();
        // Exactly 4096 cells, the upper bound, must round-trip.
        Payloads.LandSnapshot.CODEC.encode(full, new Payloads.LandSnapshot("d", 0, 0, 0, Collections.nCopies(4096, 1),
                List.of(), "", "", 0, 0, "", "", false, List.of(), 0, 0, false, 0, 0));
        assertEquals(4096, Payloads.LandSnapshot.CODEC.decode(full).cells().size());
    }

    @Test
    void clientStringsOver64CharactersAreRefusedBothWays() {
        // A string of exactly MAX_C2S_STRING characters is accepted, and one more is refused.
        String ok = "x".repeat(Payloads.MAX_C2S_STRING);
        String tooLong = ok + "x";
        assertEquals(ok, PayloadTypeRegistry.serverboundPlay().transfer(new Payloads.Request("top", ok)).arg());
        // The limit applies when encoding as well as when decoding.
        assertThrows(IllegalArgumentException.class, () -> Payloads.Hello.CODEC.encode(buf(), new Payloads.Hello(1, tooLong)));
        RegistryFriendlyByteBuf sent = buf();
        // Written by hand, since encoding would refuse the long string before it reached the
        // buffer.
        sent.writeUtf("jobs").writeUtf(tooLong);
        assertThrows(IllegalArgumentException.class, () -> Payloads.Request.CODEC.decode(sent));
    }

    @Test
    void pvpSnapshotOfAnotherVersionIsRefused() {
        // Index 11 of CLIENTBOUND is the PvpSnapshot sample.
        Payloads.PvpSnapshot v1 = (Payloads.PvpSnapshot) CLIENTBOUND.get(11);
        RegistryFriendlyByteBuf buf = buf();
        // A copy with version 2 encodes without complaint; the decode is what refuses it.
        Payloads.PvpSnapshot.CODEC.encode(buf, new Payloads.PvpSnapshot(2, v1.guild(), v1.rank(), v1.canManage(), v1.members(),
                v1.allies(), v1.enemies(), v1.hearts(), v1.maxHearts(), v1.lifestealHere(), v1.debt(), v1.landHere(),
                v1.landRelation(), v1.canBuildHere(), v1.players(), v1.warWith(), v1.warAttacker(), v1.warState(),
                v1.warSecondsLeft(), v1.captured(), v1.recaptured(), v1.captures(), v1.noBuild(), v1.siege()));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Payloads.PvpSnapshot.CODEC.decode(buf));
        // The message names the payload id, the received version and the expected
        // PvpSnapshot.VERSION of 1.
        assertEquals("emma_smp:pvp version 2, expected 1", e.getMessage());
    }
}
