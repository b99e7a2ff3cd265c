package us.belrevan.smp.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Custom payload types and their stream codecs. List sizes and string
 * lengths are bounded on read.
 */
public final class Payloads {

    private Payloads() {}

    // ---- bounds -------------------------------------------------------------

    public static final int MAX_C2S_STRING = 64;
    /**
     * Equals the default limit of the one-argument writeUtf, so every S2C string written without
     * an explicit maximum can be read back through str.
     */
    private static final int MAX_S2C_STRING = 32767;
    /**
     * Applies to each list read through readList separately, nested lists included. writeList does
     * not check it, so a list of 4097 elements encodes without error but fails to decode. Senders
     * must keep every list at or under this size.
     */
    private static final int MAX_LIST = 4096;

    // ---- codec helpers ------------------------------------------------------

    static <T> void writeList(FriendlyByteBuf buf, List<T> list, BiConsumer<FriendlyByteBuf, T> writer) {
        // The count goes first as a varint, so an empty list costs one byte and nothing follows
        // it.
        buf.writeVarInt(list.size());
        for (T t : list) writer.accept(buf, t);
    }

    /**
     * Reads a varint count, then that many elements in order. The element reader must consume
     * exactly what the matching writer wrote, or every later field is misread.
     */
    static <T> List<T> readList(FriendlyByteBuf buf, Function<FriendlyByteBuf, T> reader) {
        int size = buf.readVarInt();
        // A varint can decode to a negative int, so both ends are checked. The check runs before
        // allocation, so the presized list holds at most 4096 slots, whatever count the buffer
        // claims.
        if (size < 0 || size > MAX_LIST) {
            throw new IllegalArgumentException("list too large: " + size);
        }
        List<T> out = new ArrayList<>(size);
        // If an element read throws part way through, the exception propagates and the partial
        // list is discarded.
        for (int i = 0; i < size; i++) out.add(reader.apply(buf));
        return out;
    }

    // Reads a string capped at MAX_S2C_STRING characters.
    static String str(FriendlyByteBuf buf) {
        return buf.readUtf(MAX_S2C_STRING);
    }

    /**
     * The path is the payload's wire identity. Renaming one changes which payload the other side
     * matches it to.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(EmmaProtocol.id(path));
    }

    // ---- C2S ----------------------------------------------------------------

    /** Client half of the handshake. */
    public record Hello(int protocolVersion, String modVersion) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = typeOf("hello");
        /**
         * The encoder lambda takes (payload, buf), the reverse of the (buf, value) order used by
         * writeList and the record write helpers.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Hello> CODEC = CustomPacketPayload.codec(
                (p, buf) -> { buf.writeVarInt(p.protocolVersion); buf.writeUtf(p.modVersion, MAX_C2S_STRING); },
                buf -> new Hello(buf.readVarInt(), buf.readUtf(MAX_C2S_STRING)));

        @Override
        public Type<Hello> type() { return TYPE; }
    }

    /**
     * A client asking for data. {@code kind} names what is wanted and
     * {@code arg} qualifies it.
     */
    public record Request(String kind, String arg) implements CustomPacketPayload {
        public static final Type<Request> TYPE = typeOf("request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (p, buf) -> { buf.writeUtf(p.kind, MAX_C2S_STRING); buf.writeUtf(p.arg, MAX_C2S_STRING); },
                buf -> new Request(buf.readUtf(MAX_C2S_STRING), buf.readUtf(MAX_C2S_STRING)));

        @Override
        public Type<Request> type() { return TYPE; }
    }

    // ---- S2C: handshake -----------------------------------------------------

    public record Welcome(int protocolVersion, String serverVersion, List<String> modules)
            implements CustomPacketPayload {
        public static final Type<Welcome> TYPE = typeOf("welcome");
        public static final StreamCodec<RegistryFriendlyByteBuf, Welcome> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeVarInt(p.protocolVersion);
                    buf.writeUtf(p.serverVersion);
                    writeList(buf, p.modules, FriendlyByteBuf::writeUtf);
                },
                buf -> new Welcome(buf.readVarInt(), str(buf), readList(buf, Payloads::str)));

        @Override
        public Type<Welcome> type() { return TYPE; }
    }

    // ---- S2C: jobs ----------------------------------------------------------

    public record JobEntry(String id, String name, int color, String icon,
                           List<String> description, boolean joined, int level, int maxLevel,
                           double xp, double xpNeeded, String title) {
        static void write(FriendlyByteBuf buf, JobEntry e) {
            buf.writeUtf(e.id);
            buf.writeUtf(e.name);
            // Written as a fixed 4-byte int rather than a varint. A colour with the top bit set is
            // negative, and a negative varint takes 5 bytes.
            buf.writeInt(e.color);
            buf.writeUtf(e.icon);
            writeList(buf, e.description, FriendlyByteBuf::writeUtf);
            buf.writeBoolean(e.joined);
            buf.writeVarInt(e.level);
            buf.writeVarInt(e.maxLevel);
            // Doubles are written raw as 8 bytes each. NaN and infinities pass through unchanged.
            buf.writeDouble(e.xp);
            buf.writeDouble(e.xpNeeded);
            buf.writeUtf(e.title);
        }

        static JobEntry read(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right. That is what lets these inline
            // reads follow the write order field by field. The field order here must match write
            // exactly, and reordering the record components means reordering both methods.
            return new JobEntry(str(buf), str(buf), buf.readInt(), str(buf),
                    readList(buf, Payloads::str), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), str(buf));
        }
    }

    public record JobsSnapshot(List<JobEntry> jobs, int joinedCount, int maxJobs, double points,
                               String currencySymbol)
            implements CustomPacketPayload {
        public static final Type<JobsSnapshot> TYPE = typeOf("jobs");
        public static final StreamCodec<RegistryFriendlyByteBuf, JobsSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    // The job list comes first, then the two counters. The reader consumes them in
                    // the same order.
                    writeList(buf, p.jobs, JobEntry::write);
                    buf.writeVarInt(p.joinedCount);
                    buf.writeVarInt(p.maxJobs);
                    buf.writeDouble(p.points);
                    buf.writeUtf(p.currencySymbol);
                },
                buf -> new JobsSnapshot(readList(buf, JobEntry::read),
                        buf.readVarInt(), buf.readVarInt(), buf.readDouble(), str(buf)));

        @Override
        public Type<JobsSnapshot> type() { return TYPE; }
    }

    public record ActionLine(String action, String target, double income, double points, double xp) {
        static void write(FriendlyByteBuf buf, ActionLine l) {
            buf.writeUtf(l.action);
            buf.writeUtf(l.target);
            buf.writeDouble(l.income);
            buf.writeDouble(l.points);
            buf.writeDouble(l.xp);
        }

        static ActionLine read(FriendlyByteBuf buf) {
            return new ActionLine(str(buf), str(buf), buf.readDouble(), buf.readDouble(), buf.readDouble());
        }
    }

    /** The per-action rates for one job. */
    public record JobDetail(String jobId, List<ActionLine> lines) implements CustomPacketPayload {
        public static final Type<JobDetail> TYPE = typeOf("job_detail");
        public static final StreamCodec<RegistryFriendlyByteBuf, JobDetail> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.jobId);
                    writeList(buf, p.lines, ActionLine::write);
                },
                buf -> new JobDetail(str(buf), readList(buf, ActionLine::read)));

        @Override
        public Type<JobDetail> type() { return TYPE; }
    }

    // ---- S2C: quests --------------------------------------------------------

    public record QuestEntry(String jobId, String questId, String name,
                             int progress, int goal, boolean done, String reward) {
        static void write(FriendlyByteBuf buf, QuestEntry q) {
            buf.writeUtf(q.jobId);
            buf.writeUtf(q.questId);
            buf.writeUtf(q.name);
            buf.writeVarInt(q.progress);
            buf.writeVarInt(q.goal);
            buf.writeBoolean(q.done);
            buf.writeUtf(q.reward);
        }

        static QuestEntry read(FriendlyByteBuf buf) {
            return new QuestEntry(str(buf), str(buf), str(buf),
                    buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), str(buf));
        }
    }

    public record QuestsSnapshot(List<QuestEntry> quests, long resetsInSeconds)
            implements CustomPacketPayload {
        public static final Type<QuestsSnapshot> TYPE = typeOf("quests");
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestsSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    writeList(buf, p.quests, QuestEntry::write);
                    // A varlong takes 1 byte for values up to 127 and up to 10 bytes for a
                    // negative value.
                    buf.writeVarLong(p.resetsInSeconds);
                },
                buf -> new QuestsSnapshot(readList(buf, QuestEntry::read), buf.readVarLong()));

        @Override
        public Type<QuestsSnapshot> type() { return TYPE; }
    }

    // ---- S2C: leaderboard ---------------------------------------------------

    public record BoardEntry(int rank, String name, String value) {
        static void write(FriendlyByteBuf buf, BoardEntry e) {
            buf.writeVarInt(e.rank);
            buf.writeUtf(e.name);
            buf.writeUtf(e.value);
        }

        static BoardEntry read(FriendlyByteBuf buf) {
            return new BoardEntry(buf.readVarInt(), str(buf), str(buf));
        }
    }

    public record Leaderboard(String board, String title, List<BoardEntry> entries)
            implements CustomPacketPayload {
        public static final Type<Leaderboard> TYPE = typeOf("leaderboard");
        public static final StreamCodec<RegistryFriendlyByteBuf, Leaderboard> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.board);
                    buf.writeUtf(p.title);
                    writeList(buf, p.entries, BoardEntry::write);
                },
                buf -> new Leaderboard(str(buf), str(buf), readList(buf, BoardEntry::read)));

        @Override
        public Type<Leaderboard> type() { return TYPE; }
    }

    // ---- S2C: teleport ------------------------------------------------------

    /** A named position in a dimension. */
    public record Location(String name, String dimension, int x, int y, int z) {
        static void write(FriendlyByteBuf buf, Location l) {
            buf.writeUtf(l.name);
            buf.writeUtf(l.dimension);
            // Block coordinates are often negative, so fixed 4-byte ints are used. Each is 4
            // bytes, where a negative varint would take 5.
            buf.writeInt(l.x);
            buf.writeInt(l.y);
            buf.writeInt(l.z);
        }

        static Location read(FriendlyByteBuf buf) {
            return new Location(str(buf), str(buf), buf.readInt(), buf.readInt(), buf.readInt());
        }
    }

    public record TpaRequest(String from, boolean here, int secondsLeft) {
        static void write(FriendlyByteBuf buf, TpaRequest r) {
            buf.writeUtf(r.from);
            buf.writeBoolean(r.here);
            buf.writeVarInt(r.secondsLeft);
        }

        static TpaRequest read(FriendlyByteBuf buf) {
            return new TpaRequest(str(buf), buf.readBoolean(), buf.readVarInt());
        }
    }

    public record TeleportSnapshot(List<Location> homes, int homeLimit, List<Location> warps,
                                   List<TpaRequest> requests, List<String> onlinePlayers,
                                   boolean canSetWarp)
            implements CustomPacketPayload {
        public static final Type<TeleportSnapshot> TYPE = typeOf("teleports");
        public static final StreamCodec<RegistryFriendlyByteBuf, TeleportSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    // Homes, warps, requests and online players are four independent lists, each
                    // capped at MAX_LIST on read.
                    writeList(buf, p.homes, Location::write);
                    buf.writeVarInt(p.homeLimit);
                    writeList(buf, p.warps, Location::write);
                    writeList(buf, p.requests, TpaRequest::write);
                    writeList(buf, p.onlinePlayers, FriendlyByteBuf::writeUtf);
                    buf.writeBoolean(p.canSetWarp);
                },
                buf -> new TeleportSnapshot(readList(buf, Location::read), buf.readVarInt(),
                        readList(buf, Location::read), readList(buf, TpaRequest::read),
                        readList(buf, Payloads::str), buf.readBoolean()));

        @Override
        public Type<TeleportSnapshot> type() { return TYPE; }
    }

    // ---- S2C: HUD, self-hat -------------------------------------------------

    /** Everything the HUD needs in one payload. */
    public record HudUpdate(String balance, double hearts, double maxHearts,
                            boolean lifestealEnabled, boolean lifestealHere)
            implements CustomPacketPayload {
        public static final Type<HudUpdate> TYPE = typeOf("hud");
        public static final StreamCodec<RegistryFriendlyByteBuf, HudUpdate> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.balance);
                    buf.writeDouble(p.hearts);
                    buf.writeDouble(p.maxHearts);
                    buf.writeBoolean(p.lifestealEnabled);
                    buf.writeBoolean(p.lifestealHere);
                },
                buf -> new HudUpdate(str(buf), buf.readDouble(), buf.readDouble(),
                        buf.readBoolean(), buf.readBoolean()));

        @Override
        public Type<HudUpdate> type() { return TYPE; }
    }

    /** The hat model for the player's own view. */
    public record SelfHat(String model) implements CustomPacketPayload {
        public static final Type<SelfHat> TYPE = typeOf("self_hat");
        public static final StreamCodec<RegistryFriendlyByteBuf, SelfHat> CODEC = CustomPacketPayload.codec(
                (p, buf) -> buf.writeUtf(p.model),
                buf -> new SelfHat(str(buf)));

        @Override
        public Type<SelfHat> type() { return TYPE; }
    }

    /**
     * The land map: a grid of cells around a centre, the guilds appearing in
     * it, and this player's claim situation.
     */
    public record LandGuild(String name, String tag, int color, int relation) {
        static void write(FriendlyByteBuf buf, LandGuild g) {
            buf.writeUtf(g.name);
            buf.writeUtf(g.tag);
            buf.writeInt(g.color);
            buf.writeVarInt(g.relation);
        }

        static LandGuild read(FriendlyByteBuf buf) {
            return new LandGuild(str(buf), str(buf), buf.readInt(), buf.readVarInt());
        }
    }

    /**
     * Every string field of this snapshot is read through str. The cells list is bounded by
     * MAX_LIST like any other, so the sender must keep the cell count at or under 4096 whatever
     * the radius.
     */
    public record LandSnapshot(String dimension, int centerX, int centerZ, int radius,
                               List<Integer> cells, List<LandGuild> guilds,
                               String guild, String rank, int chunks, int maxChunks,
                               String bank, String war, boolean canManage)
            implements CustomPacketPayload {
        public static final Type<LandSnapshot> TYPE = typeOf("land");
        public static final StreamCodec<RegistryFriendlyByteBuf, LandSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.dimension);
                    buf.writeInt(p.centerX);
                    buf.writeInt(p.centerZ);
                    buf.writeVarInt(p.radius);
                    // Each cell is a separate varint. Values 0 to 127 take one byte each, so 4096
                    // small cells cost at most about 4 KB plus the count.
                    writeList(buf, p.cells, FriendlyByteBuf::writeVarInt);
                    writeList(buf, p.guilds, LandGuild::write);
                    buf.writeUtf(p.guild);
                    buf.writeUtf(p.rank);
                    buf.writeVarInt(p.chunks);
                    buf.writeVarInt(p.maxChunks);
                    buf.writeUtf(p.bank);
                    buf.writeUtf(p.war);
                    buf.writeBoolean(p.canManage);
                },
                buf -> new LandSnapshot(str(buf), buf.readInt(), buf.readInt(), buf.readVarInt(),
                        readList(buf, FriendlyByteBuf::readVarInt), readList(buf, LandGuild::read),
                        str(buf), str(buf), buf.readVarInt(), buf.readVarInt(),
                        str(buf), str(buf), buf.readBoolean()));

        @Override
        public Type<LandSnapshot> type() { return TYPE; }
    }

    /** The land the player is standing in, with its colour. */
    public record LandHud(String name, int color) implements CustomPacketPayload {
        public static final Type<LandHud> TYPE = typeOf("land_hud");
        public static final StreamCodec<RegistryFriendlyByteBuf, LandHud> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.name);
                    buf.writeInt(p.color);
                },
                buf -> new LandHud(str(buf), buf.readInt()));

        @Override
        public Type<LandHud> type() { return TYPE; }
    }

    /** Another player and the viewer's PVP relation to them. */
    public record PvpPlayer(String name, String uuid, String guild, int relation,
                            boolean canHit, boolean canHitMe, boolean inMyLand) {
        static void write(FriendlyByteBuf buf, PvpPlayer p) {
            buf.writeUtf(p.name);
            buf.writeUtf(p.uuid);
            buf.writeUtf(p.guild);
            buf.writeVarInt(p.relation);
            buf.writeBoolean(p.canHit);
            buf.writeBoolean(p.canHitMe);
            buf.writeBoolean(p.inMyLand);
        }

        static PvpPlayer read(FriendlyByteBuf buf) {
            return new PvpPlayer(str(buf), str(buf), str(buf), buf.readVarInt(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
        }
    }

    /** A chunk being captured, with its progress. */
    public record PvpCapture(String dimension, int chunkX, int chunkZ, String byGuild,
                             String player, boolean ours, int progress, int needed, boolean contested) {
        static void write(FriendlyByteBuf buf, PvpCapture c) {
            buf.writeUtf(c.dimension);
            buf.writeInt(c.chunkX);
            buf.writeInt(c.chunkZ);
            buf.writeUtf(c.byGuild);
            buf.writeUtf(c.player);
            buf.writeBoolean(c.ours);
            buf.writeVarInt(c.progress);
            buf.writeVarInt(c.needed);
            buf.writeBoolean(c.contested);
        }

        static PvpCapture read(FriendlyByteBuf buf) {
            return new PvpCapture(str(buf), buf.readInt(), buf.readInt(), str(buf),
                    str(buf), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                    buf.readBoolean());
        }
    }

    /**
     * PVP state for the viewer. The first varint is the format version; any
     * other version than {@link #VERSION} is rejected on read.
     */
    public record PvpSnapshot(int version, String guild, String rank, boolean canManage,
                              List<String> members, List<String> allies, List<String> enemies,
                              double hearts, double maxHearts, boolean lifestealHere, int debt,
                              String landHere, int landRelation, boolean canBuildHere,
                              List<PvpPlayer> players,
                              String warWith, boolean warAttacker, String warState, long warSecondsLeft,
                              int captured, int recaptured, List<PvpCapture> captures,
                              List<Long> noBuild, List<Long> siege)
            implements CustomPacketPayload {
        /**
         * Every snapshot must be built with this value. The writer sends p.version as given, and
         * the reader rejects anything else.
         */
        public static final int VERSION = 1;
        public static final int PLAYER_RANGE = 64;
        public static final int CHUNK_RADIUS = 6;

        public static final Type<PvpSnapshot> TYPE = typeOf("pvp");
        public static final StreamCodec<RegistryFriendlyByteBuf, PvpSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeVarInt(p.version);
                    buf.writeUtf(p.guild);
                    buf.writeUtf(p.rank);
                    buf.writeBoolean(p.canManage);
                    writeList(buf, p.members, FriendlyByteBuf::writeUtf);
                    writeList(buf, p.allies, FriendlyByteBuf::writeUtf);
                    writeList(buf, p.enemies, FriendlyByteBuf::writeUtf);
                    buf.writeDouble(p.hearts);
                    buf.writeDouble(p.maxHearts);
                    buf.writeBoolean(p.lifestealHere);
                    buf.writeVarInt(p.debt);
                    buf.writeUtf(p.landHere);
                    buf.writeVarInt(p.landRelation);
                    buf.writeBoolean(p.canBuildHere);
                    writeList(buf, p.players, PvpPlayer::write);
                    buf.writeUtf(p.warWith);
                    buf.writeBoolean(p.warAttacker);
                    buf.writeUtf(p.warState);
                    buf.writeVarLong(p.warSecondsLeft);
                    buf.writeVarInt(p.captured);
                    buf.writeVarInt(p.recaptured);
                    writeList(buf, p.captures, PvpCapture::write);
                    // The long lists are written as fixed 8-byte values, not varlongs, so each
                    // element costs 8 bytes regardless of sign.
                    writeList(buf, p.noBuild, FriendlyByteBuf::writeLong);
                    writeList(buf, p.siege, FriendlyByteBuf::writeLong);
                },
                buf -> {
                    // The version is checked before any other field is read. A mismatched layout
                    // therefore fails with this message, not with a misaligned read further on.
                    int version = buf.readVarInt();
                    if (version != VERSION) {
                        throw new IllegalArgumentException("emma_smp:pvp version "
                                + version + ", expected " + VERSION);
                    }
                    // The argument order mirrors the writer field for field, relying on
                    // left-to-right evaluation of constructor arguments.
                    return new PvpSnapshot(version, str(buf), str(buf), buf.readBoolean(),
                            readList(buf, Payloads::str), readList(buf, Payloads::str),
                            readList(buf, Payloads::str), buf.readDouble(), buf.readDouble(),
                            buf.readBoolean(), buf.readVarInt(),
                            str(buf), buf.readVarInt(), buf.readBoolean(),
                            readList(buf, PvpPlayer::read),
                            str(buf), buf.readBoolean(), str(buf), buf.readVarLong(),
                            buf.readVarInt(), buf.readVarInt(), readList(buf, PvpCapture::read),
                            readList(buf, FriendlyByteBuf::readLong),
                            readList(buf, FriendlyByteBuf::readLong));
                });

        @Override
        public Type<PvpSnapshot> type() { return TYPE; }
    }

    public record ClaimChunk(String dimension, int chunkX, int chunkZ, int flags) {
        static void write(FriendlyByteBuf buf, ClaimChunk c) {
            buf.writeUtf(c.dimension);
            buf.writeInt(c.chunkX);
            buf.writeInt(c.chunkZ);
            buf.writeVarInt(c.flags);
        }

        static ClaimChunk read(FriendlyByteBuf buf) {
            return new ClaimChunk(str(buf), buf.readInt(), buf.readInt(), buf.readVarInt());
        }
    }

    /** Claimed chunks answering a query, each with its flags. */
    public record PvpClaims(String query, String guild, int relation, boolean atWar,
                            String error, List<ClaimChunk> chunks) implements CustomPacketPayload {

        /** Bit flags for {@link ClaimChunk#flags()}. */
        public static final int EDGE = 1;
        /**
         * Each constant is a distinct bit, so flags combine with |. EDGE | CAPTURABLE is 5, and a
         * test reads (flags & HOME) != 0.
         */
        public static final int HOME = 2;
        public static final int CAPTURABLE = 4;

        public static final Type<PvpClaims> TYPE = typeOf("pvp_claims");
        public static final StreamCodec<RegistryFriendlyByteBuf, PvpClaims> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.query);
                    buf.writeUtf(p.guild);
                    buf.writeVarInt(p.relation);
                    buf.writeBoolean(p.atWar);
                    // The error string is always present on the wire. Absence of an error has to
                    // be encoded as a string value, because null cannot be written here.
                    buf.writeUtf(p.error);
                    writeList(buf, p.chunks, ClaimChunk::write);
                },
                buf -> new PvpClaims(str(buf), str(buf), buf.readVarInt(), buf.readBoolean(),
                        str(buf), readList(buf, ClaimChunk::read)));

        @Override
        public Type<PvpClaims> type() { return TYPE; }
    }

    // ---- story --------------------------------------------------------------

    /** Journal snapshot: story arcs and journal entries. */
    public record StoryArc(String id, String title, String description, boolean running) {
        static void write(FriendlyByteBuf buf, StoryArc a) {
            buf.writeUtf(a.id);
            buf.writeUtf(a.title);
            buf.writeUtf(a.description);
            buf.writeBoolean(a.running);
        }
        static StoryArc read(FriendlyByteBuf buf) {
            return new StoryArc(str(buf), str(buf), str(buf), buf.readBoolean());
        }
    }

    public record JournalEntry(long secondsAgo, String arc, String title, String text) {
        static void write(FriendlyByteBuf buf, JournalEntry e) {
            buf.writeVarLong(e.secondsAgo);
            buf.writeUtf(e.arc);
            buf.writeUtf(e.title);
            buf.writeUtf(e.text);
        }
        static JournalEntry read(FriendlyByteBuf buf) {
            return new JournalEntry(buf.readVarLong(), str(buf), str(buf), str(buf));
        }
    }

    /**
     * Arcs and entries are separate lists, each capped at MAX_LIST. The tier and region fields sit
     * between them in the stream.
     */
    public record StoryJournal(List<StoryArc> arcs, int tier, String region, int regionTier,
                               List<JournalEntry> entries)
            implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final Type<StoryJournal> TYPE = typeOf("story_journal");
        public static final StreamCodec<RegistryFriendlyByteBuf, StoryJournal> CODEC =
                net.minecraft.network.protocol.common.custom.CustomPacketPayload.codec(
                        (p, buf) -> {
                            writeList(buf, p.arcs, StoryArc::write);
                            buf.writeVarInt(p.tier);
                            buf.writeUtf(p.region);
                            buf.writeVarInt(p.regionTier);
                            writeList(buf, p.entries, JournalEntry::write);
                        },
                        buf -> new StoryJournal(readList(buf, StoryArc::read), buf.readVarInt(),
                                str(buf), buf.readVarInt(),
                                readList(buf, JournalEntry::read)));

        @Override public Type<StoryJournal> type() { return TYPE; }
    }

    /** HUD state: what region you are in and which of its sieges is live. */
    public record StoryHud(String region, int tier, String siege, int siegeSeconds, int siegeAlive)
            implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        /**
         * A shared constant with empty strings and zero counts. It encodes like any other
         * instance: two empty strings and three one-byte varints.
         */
        public static final StoryHud NONE = new StoryHud("", 0, "", 0, 0);
        public static final Type<StoryHud> TYPE = typeOf("story_hud");
        public static final StreamCodec<RegistryFriendlyByteBuf, StoryHud> CODEC =
                net.minecraft.network.protocol.common.custom.CustomPacketPayload.codec(
                        (p, buf) -> {
                            buf.writeUtf(p.region);
                            buf.writeVarInt(p.tier);
                            buf.writeUtf(p.siege);
                            buf.writeVarInt(p.siegeSeconds);
                            buf.writeVarInt(p.siegeAlive);
                        },
                        buf -> new StoryHud(str(buf), buf.readVarInt(), str(buf),
                                buf.readVarInt(), buf.readVarInt()));

        @Override public Type<StoryHud> type() { return TYPE; }
    }

    /** Director panel: arcs, regions, sieges and the action log in one snapshot. */
    public record DirectorArc(String id, String title, boolean running, List<String> beats) {
        static void write(FriendlyByteBuf buf, DirectorArc a) {
            buf.writeUtf(a.id);
            buf.writeUtf(a.title);
            buf.writeBoolean(a.running);
            writeList(buf, a.beats, FriendlyByteBuf::writeUtf);
        }
        static DirectorArc read(FriendlyByteBuf buf) {
            return new DirectorArc(str(buf), str(buf), buf.readBoolean(),
                    readList(buf, Payloads::str));
        }
    }

    public record DirectorRegion(String id, String name, long threat, int tier, int players) {
        static void write(FriendlyByteBuf buf, DirectorRegion r) {
            buf.writeUtf(r.id);
            buf.writeUtf(r.name);
            buf.writeVarLong(r.threat);
            buf.writeVarInt(r.tier);
            buf.writeVarInt(r.players);
        }
        static DirectorRegion read(FriendlyByteBuf buf) {
            return new DirectorRegion(str(buf), str(buf), buf.readVarLong(),
                    buf.readVarInt(), buf.readVarInt());
        }
    }

    public record DirectorSiege(int id, String title, int secondsLeft, int alive) {
        static void write(FriendlyByteBuf buf, DirectorSiege s) {
            buf.writeVarInt(s.id);
            buf.writeUtf(s.title);
            buf.writeVarInt(s.secondsLeft);
            buf.writeVarInt(s.alive);
        }
        static DirectorSiege read(FriendlyByteBuf buf) {
            return new DirectorSiege(buf.readVarInt(), str(buf), buf.readVarInt(), buf.readVarInt());
        }
    }

    public record DirectorLog(int id, long secondsAgo, String actor, String summary,
                              boolean canUndo, boolean undone) {
        static void write(FriendlyByteBuf buf, DirectorLog l) {
            buf.writeVarInt(l.id);
            buf.writeVarLong(l.secondsAgo);
            buf.writeUtf(l.actor);
            buf.writeUtf(l.summary);
            buf.writeBoolean(l.canUndo);
            buf.writeBoolean(l.undone);
        }
        static DirectorLog read(FriendlyByteBuf buf) {
            return new DirectorLog(buf.readVarInt(), buf.readVarLong(), str(buf), str(buf),
                    buf.readBoolean(), buf.readBoolean());
        }
    }

    /**
     * The four lists are read in the order arcs, regions, sieges, log. Each is capped separately
     * at MAX_LIST.
     */
    public record DirectorSnapshot(boolean admin, int budgetLeft, int budgetMax, long brakeSeconds,
                                   boolean escalation, List<DirectorArc> arcs, List<DirectorRegion> regions,
                                   List<DirectorSiege> sieges, List<DirectorLog> log)
            implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final Type<DirectorSnapshot> TYPE = typeOf("story_director");
        public static final StreamCodec<RegistryFriendlyByteBuf, DirectorSnapshot> CODEC =
                net.minecraft.network.protocol.common.custom.CustomPacketPayload.codec(
                        (p, buf) -> {
                            buf.writeBoolean(p.admin);
                            buf.writeVarInt(p.budgetLeft);
                            buf.writeVarInt(p.budgetMax);
                            // A varlong here, while the other counters in this record are varints.
                            // A change of type has to be made on both sides together.
                            buf.writeVarLong(p.brakeSeconds);
                            buf.writeBoolean(p.escalation);
                            writeList(buf, p.arcs, DirectorArc::write);
                            writeList(buf, p.regions, DirectorRegion::write);
                            writeList(buf, p.sieges, DirectorSiege::write);
                            writeList(buf, p.log, DirectorLog::write);
                        },
                        buf -> new DirectorSnapshot(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                                buf.readVarLong(), buf.readBoolean(),
                                readList(buf, DirectorArc::read), readList(buf, DirectorRegion::read),
                                readList(buf, DirectorSiege::read), readList(buf, DirectorLog::read)));

        @Override public Type<DirectorSnapshot> type() { return TYPE; }
    }

    /** Story Studio state as a versioned JSON document of at most {@link #MAX_JSON} characters. */
    public record StoryState(int version, String json)
            implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final int VERSION = 1;
        /**
         * 256 * 1024 = 262144 characters. The same limit is passed to writeUtf and readUtf, so an
         * oversized document throws on the sending side before anything is sent.
         */
        public static final int MAX_JSON = 256 * 1024;
        public static final Type<StoryState> TYPE = typeOf("story_state");
        public static final StreamCodec<RegistryFriendlyByteBuf, StoryState> CODEC =
                net.minecraft.network.protocol.common.custom.CustomPacketPayload.codec(
                        (p, buf) -> {
                            // The version is read back as sent. It is not compared with VERSION
                            // during decoding, unlike PvpSnapshot.
                            buf.writeVarInt(p.version);
                            buf.writeUtf(p.json, MAX_JSON);
                        },
                        buf -> new StoryState(buf.readVarInt(), buf.readUtf(MAX_JSON)));

        @Override public Type<StoryState> type() { return TYPE; }
    }

    /** The result of a studio action, with lines of feedback. */
    public record StoryReply(int id, boolean ok, List<String> lines)
            implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final Type<StoryReply> TYPE = typeOf("story_reply");
        public static final StreamCodec<RegistryFriendlyByteBuf, StoryReply> CODEC =
                net.minecraft.network.protocol.common.custom.CustomPacketPayload.codec(
                        (p, buf) -> {
                            buf.writeVarInt(p.id);
                            buf.writeBoolean(p.ok);
                            // Each feedback line is limited to MAX_S2C_STRING characters on read.
                            // The line count is limited to MAX_LIST.
                            writeList(buf, p.lines, FriendlyByteBuf::writeUtf);
                        },
                        buf -> new StoryReply(buf.readVarInt(), buf.readBoolean(),
                                readList(buf, Payloads::str)));

        @Override public Type<StoryReply> type() { return TYPE; }
    }

    /** Worlds snapshot as a versioned JSON document, like StoryState. */
    public record WorldsState(int version, String json)
            implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final int VERSION = 1;
        /**
         * 64 * 1024 = 65536 characters. This is a quarter of StoryState's limit, so a document
         * that fits there can still be too large here.
         */
        public static final int MAX_JSON = 64 * 1024;
        public static final Type<WorldsState> TYPE = typeOf("worlds");
        public static final StreamCodec<RegistryFriendlyByteBuf, WorldsState> CODEC =
                net.minecraft.network.protocol.common.custom.CustomPacketPayload.codec(
                        (p, buf) -> {
                            // As in StoryState, the version goes first and is decoded without
                            // comparison to VERSION.
                            buf.writeVarInt(p.version);
                            buf.writeUtf(p.json, MAX_JSON);
                        },
                        buf -> new WorldsState(buf.readVarInt(), buf.readUtf(MAX_JSON)));

        @Override public Type<WorldsState> type() { return TYPE; }
    }

    public record OpenScreen(String screen) implements CustomPacketPayload {
        public static final Type<OpenScreen> TYPE = typeOf("open_screen");
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenScreen> CODEC = CustomPacketPayload.codec(
                (p, buf) -> buf.writeUtf(p.screen),
                buf -> new OpenScreen(str(buf)));

        @Override
        public Type<OpenScreen> type() { return TYPE; }
    }
}
