/*
 * Defines the network payloads exchanged between client and server as Java records, each pairing a
 * payload Type id with a StreamCodec that writes its fields to a buffer and reads them back.
 * Top-level payloads implement CustomPacketPayload and get their codec from
 * CustomPacketPayload.codec. Nested rows, such as jobs, quests, locations and claim chunks, are
 * plain records with static write and read helpers that the parent codec hands to writeList and
 * readList. Every codec depends on one rule: the decoder consumes fields in exactly the order and
 * encoding the encoder wrote them. Any field change must therefore be mirrored on both sides.
 * Shared constants cap string lengths and list counts while decoding.
 */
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
 * Holds only static helpers and nested record types; the private constructor prevents instances.
 */
public final class Payloads {
    /**
     * Bound for server-to-client strings read through str. It equals the bound
     * FriendlyByteBuf.writeUtf uses when no maximum is passed, so the plain writeUtf calls in the
     * S2C encoders and the str reads on the client agree on the same limit.
     */
    private static final int MAX_S2C_STRING = 32767;
    /**
     * Cap for client-sent strings. Hello and Request apply it on both write and read, so a client
     * string over 64 characters fails to encode, and the server never decodes one longer. It is
     * public, so other code can check input against the same value.
     */
    public static final int MAX_C2S_STRING = 64;
    /**
     * Largest element count readList accepts. Each list is capped separately, including nested
     * ones, so a QuestBook may hold up to 4096 chapters, each with up to 4096 quests.
     */
    private static final int MAX_LIST = 4096;

    private Payloads() {
    }

    /**
     * Layout is a VarInt count followed by each element as written by writer. The MAX_LIST bound
     * is not applied here, so a list longer than 4096 encodes but is rejected by readList on the
     * receiving side; senders must keep counts within it.
     */
    static <T> void writeList(FriendlyByteBuf buf, List<T> list, BiConsumer<FriendlyByteBuf, T> writer) {
        buf.writeVarInt(list.size());
        for (T t : list) {
            writer.accept(buf, t);
        }
    }

    /**
     * Mirror of writeList: reads the VarInt count, validates it, then calls reader once per
     * element. A failing element read propagates its exception and no partial list is returned.
     */
    static <T> List<T> readList(FriendlyByteBuf buf, Function<FriendlyByteBuf, T> reader) {
        int size = buf.readVarInt();
        // A VarInt can decode to a negative value, and the count is checked before anything is
        // allocated or looped over. A count of 5000 or -1 throws here, which aborts decoding of
        // the whole enclosing payload.
        if (size < 0 || size > MAX_LIST) {
            throw new IllegalArgumentException("list too large: " + size);
        }
        // Presized to the validated count, which the check above keeps between 0 and 4096.
        List<T> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Each reader call advances buf, so elements come back in the same order writeList
            // wrote them.
            out.add(reader.apply(buf));
        }
        return out;
    }

    /**
     * Reads a server-sent string with the same 32767 bound that the default writeUtf uses; readUtf
     * throws if the sent string is longer. Nested readers pass it as a method reference so that
     * they all share one bound.
     */
    static String str(FriendlyByteBuf buf) {
        return buf.readUtf(MAX_S2C_STRING);
    }

    /**
     * Wraps the resource id built from path in a payload Type. Every TYPE constant below is
     * created here, each from its own path string.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(EmmaProtocol.id(path));
    }

    // ── C2S ────────────────────────────────────────────────────────────────

    /** C2S — client announces it has the mod and which protocol it speaks. */
    public record Hello(int protocolVersion, String modVersion) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = typeOf("hello");
        /**
         * Encodes protocolVersion as a VarInt, then modVersion capped at MAX_C2S_STRING. The
         * reader uses the same cap, so both ends agree on the 64-character limit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Hello> CODEC = CustomPacketPayload.codec(
                (p, buf) -> { buf.writeVarInt(p.protocolVersion); buf.writeUtf(p.modVersion, MAX_C2S_STRING); },
                buf -> new Hello(buf.readVarInt(), buf.readUtf(MAX_C2S_STRING)));

        /**
         * Returns the shared static TYPE, so every instance of the record reports the same id; the
         * other records repeat this pattern.
         */
        @Override
        public Type<Hello> type() {
            return TYPE;
        }
    }

    /**
     * C2S pair of kind and arg. Both strings pass through the MAX_C2S_STRING cap on write and on
     * read, in the order kind, then arg.
     */
    public record Request(String kind, String arg) implements CustomPacketPayload {
        public static final Type<Request> TYPE = typeOf("request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (p, buf) -> { buf.writeUtf(p.kind, MAX_C2S_STRING); buf.writeUtf(p.arg, MAX_C2S_STRING); },
                buf -> new Request(buf.readUtf(MAX_C2S_STRING), buf.readUtf(MAX_C2S_STRING)));

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    // ── S2C ────────────────────────────────────────────────────────────────

    /** S2C — the server's protocol version, server version and module list. */
    public record Welcome(int protocolVersion, String serverVersion, List<String> modules) implements CustomPacketPayload {
        public static final Type<Welcome> TYPE = typeOf("welcome");
        /**
         * serverVersion and each module name are written with the default writeUtf and read back
         * through str, so both ends share the 32767 bound. The module list uses the
         * count-then-elements layout of writeList.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Welcome> CODEC = CustomPacketPayload.codec(
                (p, buf) -> { buf.writeVarInt(p.protocolVersion); buf.writeUtf(p.serverVersion);
                    writeList(buf, p.modules, FriendlyByteBuf::writeUtf); },
                buf -> new Welcome(buf.readVarInt(), str(buf), readList(buf, Payloads::str)));

        @Override
        public Type<Welcome> type() {
            return TYPE;
        }
    }

    /**
     * Row inside JobsSnapshot rather than a payload. Its static write and read are passed to
     * writeList and readList by the parent codec.
     */
    public record JobEntry(String id, String name, int color, String icon, List<String> description,
                           boolean joined, int level, int maxLevel, double xp, double xpNeeded,
                           String title) {
        static void write(FriendlyByteBuf buf, JobEntry e) {
            buf.writeUtf(e.id);
            buf.writeUtf(e.name);
            // color is sent as a fixed four-byte int, unlike the VarInt level fields, so read must
            // call readInt at the matching position.
            buf.writeInt(e.color);
            buf.writeUtf(e.icon);
            // The description lines form a nested list, capped at 4096 entries when read.
            writeList(buf, e.description, FriendlyByteBuf::writeUtf);
            buf.writeBoolean(e.joined);
            buf.writeVarInt(e.level);
            buf.writeVarInt(e.maxLevel);
            // XP values go out as full 64-bit doubles, so fractional progress arrives unchanged.
            buf.writeDouble(e.xp);
            buf.writeDouble(e.xpNeeded);
            buf.writeUtf(e.title);
        }

        static JobEntry read(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments from left to right, so these inline reads
            // consume the buffer in the order write produced: id, name, color, icon, description,
            // joined, level, maxLevel, xp, xpNeeded, title. Reordering the record components,
            // write or this call on its own breaks decoding.
            return new JobEntry(str(buf), str(buf), buf.readInt(), str(buf),
                    readList(buf, Payloads::str), buf.readBoolean(), buf.readVarInt(),
                    buf.readVarInt(), buf.readDouble(), buf.readDouble(), str(buf));
        }
    }

    /**
     * S2C list of job rows followed by totals: joined count, job limit, points and a currency
     * symbol string.
     */
    public record JobsSnapshot(List<JobEntry> jobs, int joinedCount, int maxJobs, double points,
                               String currencySymbol) implements CustomPacketPayload {
        public static final Type<JobsSnapshot> TYPE = typeOf("jobs");
        public static final StreamCodec<RegistryFriendlyByteBuf, JobsSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    // The job list comes first. The decoder reads every JobEntry before the
                    // totals, and a count over 4096 stops decoding before any total is reached.
                    writeList(buf, p.jobs, JobEntry::write);
                    buf.writeVarInt(p.joinedCount);
                    buf.writeVarInt(p.maxJobs);
                    buf.writeDouble(p.points);
                    buf.writeUtf(p.currencySymbol);
                },
                buf -> new JobsSnapshot(readList(buf, JobEntry::read), buf.readVarInt(), buf.readVarInt(),
                        buf.readDouble(), str(buf)));

        @Override
        public Type<JobsSnapshot> type() {
            return TYPE;
        }
    }

    /**
     * Row of JobDetail: an action and target, then three double amounts, written and read in the
     * order action, target, income, points, xp.
     */
    public record ActionLine(String action, String target, double income, double points, double xp) {
        static void write(FriendlyByteBuf buf, ActionLine l) {
            buf.writeUtf(l.action);
            buf.writeUtf(l.target);
            buf.writeDouble(l.income);
            buf.writeDouble(l.points);
            buf.writeDouble(l.xp);
        }

        static ActionLine read(FriendlyByteBuf buf) {
            return new ActionLine(str(buf), str(buf), buf.readDouble(), buf.readDouble(),
                    buf.readDouble());
        }
    }

    /**
     * S2C payload pairing a job id with its ActionLine rows; the id string is written before the
     * list.
     */
    public record JobDetail(String jobId, List<ActionLine> lines) implements CustomPacketPayload {
        public static final Type<JobDetail> TYPE = typeOf("job_detail");
        public static final StreamCodec<RegistryFriendlyByteBuf, JobDetail> CODEC = CustomPacketPayload.codec(
                (p, buf) -> { buf.writeUtf(p.jobId); writeList(buf, p.lines, ActionLine::write); },
                buf -> new JobDetail(str(buf), readList(buf, ActionLine::read)));

        @Override
        public Type<JobDetail> type() {
            return TYPE;
        }
    }

    /**
     * Row of QuestsSnapshot. done is sent as its own boolean; nothing in this codec derives it
     * from progress and goal.
     */
    public record QuestEntry(String jobId, String questId, String name, int progress, int goal,
                             boolean done, String reward) {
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
            return new QuestEntry(str(buf), str(buf), str(buf), buf.readVarInt(), buf.readVarInt(),
                    buf.readBoolean(), str(buf));
        }
    }

    /**
     * S2C quest rows followed by a reset countdown.
     */
    public record QuestsSnapshot(List<QuestEntry> quests, long resetsInSeconds) implements CustomPacketPayload {
        public static final Type<QuestsSnapshot> TYPE = typeOf("quests");
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestsSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> { writeList(buf, p.quests, QuestEntry::write); buf.writeVarLong(p.resetsInSeconds); },
                buf -> new QuestsSnapshot(readList(buf, QuestEntry::read), buf.readVarLong()));

        @Override
        public Type<QuestsSnapshot> type() {
            return TYPE;
        }
    }

    /**
     * Row of Leaderboard. value travels as a string, so this codec applies no numeric formatting
     * to it.
     */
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

    /**
     * S2C board key, display title and ranked entries, written in that order.
     */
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
        public Type<Leaderboard> type() {
            return TYPE;
        }
    }

    /**
     * Named position used for both homes and warps. Coordinates are fixed four-byte ints, so
     * negative values cost no more than positive ones; a VarInt would take five bytes for any
     * negative number.
     */
    public record Location(String name, String dimension, int x, int y, int z) {
        static void write(FriendlyByteBuf buf, Location l) {
            buf.writeUtf(l.name);
            buf.writeUtf(l.dimension);
            buf.writeInt(l.x);
            buf.writeInt(l.y);
            buf.writeInt(l.z);
        }

        static Location read(FriendlyByteBuf buf) {
            return new Location(str(buf), str(buf), buf.readInt(), buf.readInt(), buf.readInt());
        }
    }

    /**
     * Row of pending requests: sender name, a boolean flag and a remaining-seconds VarInt.
     */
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
                    // Four lists are interleaved with two scalars. The decoder's argument list
                    // repeats this exact sequence: homes, homeLimit, warps, requests,
                    // onlinePlayers, canSetWarp. homes and warps share the Location codec.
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
        public Type<TeleportSnapshot> type() {
            return TYPE;
        }
    }

    public record HudUpdate(String balance, double hearts, double maxHearts, boolean lifestealEnabled,
                            boolean lifestealHere)
            implements CustomPacketPayload {
        public static final Type<HudUpdate> TYPE = typeOf("hud");
        /**
         * balance is sent as a string, while hearts and maxHearts are doubles followed by the two
         * lifesteal flags.
         */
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
        public Type<HudUpdate> type() {
            return TYPE;
        }
    }

    /** S2C — tells the client which screen to open. */
    public record OpenScreen(String screen) implements CustomPacketPayload {
        public static final Type<OpenScreen> TYPE = typeOf("open_screen");
        /**
         * Single-string payload; the screen name is bounded by the default writeUtf limit and str.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenScreen> CODEC = CustomPacketPayload.codec(
                (p, buf) -> buf.writeUtf(p.screen),
                buf -> new OpenScreen(str(buf)));

        @Override
        public Type<OpenScreen> type() {
            return TYPE;
        }
    }

    /** S2C — the hat model of the receiving player. */
    public record SelfHat(String model) implements CustomPacketPayload {
        public static final Type<SelfHat> TYPE = typeOf("self_hat");
        /**
         * Single-string payload carrying the model name, encoded the same way as OpenScreen.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SelfHat> CODEC = CustomPacketPayload.codec(
                (p, buf) -> buf.writeUtf(p.model),
                buf -> new SelfHat(str(buf)));

        @Override
        public Type<SelfHat> type() {
            return TYPE;
        }
    }

    // ── Land map & claims ──────────────────────────────────────────────────

    public record LandGuild(String name, String tag, int color, int relation) {
        /**
         * Guild row of LandSnapshot. color is a fixed int, and relation is a VarInt code that this
         * codec does not interpret.
         */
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

    /** S2C — a square map window of claim cells around a center. */
    public record LandSnapshot(String dimension, int centerX, int centerZ, int radius,
                               List<Integer> cells, List<LandGuild> guilds,
                               String guild, String rank, int chunks, int maxChunks,
                               String bank, String war, boolean canManage,
                               List<Integer> loadedCells, int loadedChunks, int maxLoadedChunks,
                               boolean loadersActive, int playerX, int playerZ)
            implements CustomPacketPayload {
        public static final Type<LandSnapshot> TYPE = typeOf("land");
        /**
         * Nineteen fields are written in component order, and the decoder repeats them one for
         * one. Adding a field means inserting it at the same position in the record header, in
         * this writer and in the decoder arguments.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LandSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.dimension);
                    buf.writeInt(p.centerX);
                    buf.writeInt(p.centerZ);
                    buf.writeVarInt(p.radius);
                    // Each cell Integer is unboxed and written as a VarInt, so small non-negative
                    // values take one byte each.
                    writeList(buf, p.cells, FriendlyByteBuf::writeVarInt);
                    writeList(buf, p.guilds, LandGuild::write);
                    buf.writeUtf(p.guild);
                    buf.writeUtf(p.rank);
                    buf.writeVarInt(p.chunks);
                    buf.writeVarInt(p.maxChunks);
                    buf.writeUtf(p.bank);
                    buf.writeUtf(p.war);
                    buf.writeBoolean(p.canManage);
                    // loadedCells follows the same count-then-VarInt layout as cells and has its
                    // own separate 4096 cap.
                    writeList(buf, p.loadedCells, FriendlyByteBuf::writeVarInt);
                    buf.writeVarInt(p.loadedChunks);
                    buf.writeVarInt(p.maxLoadedChunks);
                    buf.writeBoolean(p.loadersActive);
                    // Player coordinates come last as fixed ints, matching the two final readInt
                    // calls.
                    buf.writeInt(p.playerX);
                    buf.writeInt(p.playerZ);
                },
                buf -> new LandSnapshot(str(buf), buf.readInt(), buf.readInt(), buf.readVarInt(),
                        readList(buf, FriendlyByteBuf::readVarInt),
                        readList(buf, LandGuild::read),
                        str(buf), str(buf), buf.readVarInt(), buf.readVarInt(),
                        str(buf), str(buf), buf.readBoolean(),
                        readList(buf, FriendlyByteBuf::readVarInt), buf.readVarInt(),
                        buf.readVarInt(), buf.readBoolean(), buf.readInt(), buf.readInt()));

        @Override
        public Type<LandSnapshot> type() {
            return TYPE;
        }
    }

    /** S2C — the claim the player is standing in. */
    public record LandHud(String name, int color) implements CustomPacketPayload {
        public static final Type<LandHud> TYPE = typeOf("land_hud");
        /**
         * Claim name string, then a fixed four-byte color.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LandHud> CODEC = CustomPacketPayload.codec(
                (p, buf) -> { buf.writeUtf(p.name); buf.writeInt(p.color); },
                buf -> new LandHud(str(buf), buf.readInt()));

        @Override
        public Type<LandHud> type() {
            return TYPE;
        }
    }

    // ── PvP, claims & war (the guild & land workspace) ─────────────────────

    public record PvpPlayer(String name, String uuid, String guild, int relation,
                            boolean canHit, boolean canHitMe, boolean inMyLand) {
        /**
         * Row of PvpSnapshot. uuid travels as a string bounded by str, not as two longs, and is
         * followed by the relation code and three booleans.
         */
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

    /** A capture in progress — who is taking which chunk, how far along. */
    public record PvpCapture(String dimension, int chunkX, int chunkZ, String byGuild, String player,
                             boolean ours, int progress, int needed, boolean contested) {
        /**
         * Capture row: dimension, chunk coordinates as fixed ints, two name strings, then the
         * flag, progress and needed VarInts and the contested flag, in that order for read and
         * write.
         */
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
            return new PvpCapture(str(buf), buf.readInt(), buf.readInt(), str(buf), str(buf),
                    buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
        }
    }

    /**
     * S2C — everything the guild &amp; land workspace shows.
     * <p>
     * {@link #version} is a codec contract, not data: the decoder refuses any
     * version other than {@link #VERSION}.
     */
    public record PvpSnapshot(int version,
            String guild, String rank, boolean canManage, List<String> members,
            List<String> allies, List<String> enemies,
            double hearts, double maxHearts, boolean lifestealHere, int debt,
            String landHere, int landRelation, boolean canBuildHere,
            List<PvpPlayer> players,
                              String warWith, boolean warAttacker, String warState,
                              long warSecondsLeft, int captured, int recaptured,
                              List<PvpCapture> captures,
                              List<Long> noBuild, List<Long> siege)
            implements CustomPacketPayload {
        /**
         * Wire-format version checked by the decoder below. A receiver expecting a different
         * number throws instead of misreading later fields.
         */
        public static final int VERSION = 1;
        /**
         * PLAYER_RANGE and CHUNK_RADIUS are never written to the buffer; they are public constants
         * kept beside the codec.
         */
        public static final int PLAYER_RANGE = 64;
        public static final int CHUNK_RADIUS = 6;

        public static final Type<PvpSnapshot> TYPE = typeOf("pvp");
        public static final StreamCodec<RegistryFriendlyByteBuf, PvpSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    // The encoder writes the record's own version field, not VERSION, so a
                    // snapshot built with any other number will be refused by the receiving
                    // decoder.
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
                    // noBuild and siege are written as fixed eight-byte longs, so a full list of
                    // 4096 entries takes 32 KiB plus its count.
                    writeList(buf, p.noBuild, FriendlyByteBuf::writeLong);
                    writeList(buf, p.siege, FriendlyByteBuf::writeLong);
                },
                buf -> {
                    // The version is read before any other field. A mismatch throws
                    // IllegalArgumentException, ending the decode; a sender writing 2 against
                    // VERSION 1 gets a message naming version 2 and expected 1.
                    int version = buf.readVarInt();
                    if (version != VERSION) {
                        throw new IllegalArgumentException(
                                "emma_smp:pvp version " + version + ", expected " + VERSION);
                    }
                    // The checked version is passed through, so the decoded record carries the
                    // same value that was sent.
                    return new PvpSnapshot(version,
                            str(buf), str(buf), buf.readBoolean(),
                            readList(buf, Payloads::str), readList(buf, Payloads::str),
                            readList(buf, Payloads::str),
                            buf.readDouble(), buf.readDouble(), buf.readBoolean(), buf.readVarInt(),
                            str(buf), buf.readVarInt(), buf.readBoolean(),
                            readList(buf, PvpPlayer::read), str(buf), buf.readBoolean(),
                            str(buf), buf.readVarLong(), buf.readVarInt(), buf.readVarInt(),
                            readList(buf, PvpCapture::read),
                            readList(buf, FriendlyByteBuf::readLong), readList(buf, FriendlyByteBuf::readLong));
                });

        @Override
        public Type<PvpSnapshot> type() {
            return TYPE;
        }
    }

    /** A land-border chunk. {@code flags} is OR-ed from the constants in {@link PvpClaims}. */
    public record ClaimChunk(String dimension, int chunkX, int chunkZ, int flags) {
        /**
         * Row of PvpClaims; flags is written as a VarInt after the fixed-int chunk coordinates.
         */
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

    /** S2C — the claimed chunks of the guild the client asked about. */
    public record PvpClaims(String query, String guild, int relation, boolean atWar, String error,
                            List<ClaimChunk> chunks)
            implements CustomPacketPayload {
        /**
         * Flag bits for ClaimChunk.flags. Each is a distinct power of two, so they combine with
         * OR: flags 5 means EDGE plus CAPTURABLE, and (flags & HOME) != 0 is false for it.
         */
        public static final int EDGE = 1;
        public static final int HOME = 2;
        public static final int CAPTURABLE = 4;

        public static final Type<PvpClaims> TYPE = typeOf("pvp_claims");
        public static final StreamCodec<RegistryFriendlyByteBuf, PvpClaims> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.query);
                    buf.writeUtf(p.guild);
                    buf.writeVarInt(p.relation);
                    buf.writeBoolean(p.atWar);
                    // query, guild and error are written on every send, whatever the outcome, so
                    // the decoder always reads all three strings before the chunk list.
                    buf.writeUtf(p.error);
                    writeList(buf, p.chunks, ClaimChunk::write);
                },
                buf -> new PvpClaims(str(buf), str(buf), buf.readVarInt(), buf.readBoolean(),
                        str(buf), readList(buf, ClaimChunk::read)));

        @Override
        public Type<PvpClaims> type() {
            return TYPE;
        }
    }

    // ── Story journal ──────────────────────────────────────────────────────

    public record StoryArc(String id, String title, String description, boolean running) {
        /**
         * Arc row of StoryJournal: three strings then the running flag.
         */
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

    /**
     * Journal row whose age is a VarLong seconds count written before its three strings.
     */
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
     * S2C arcs list, tier, region name, region tier and the journal entries, written in that
     * order.
     */
    public record StoryJournal(List<StoryArc> arcs, int tier, String region, int regionTier,
                               List<JournalEntry> entries)
            implements CustomPacketPayload {
        public static final Type<StoryJournal> TYPE = typeOf("story_journal");
        public static final StreamCodec<RegistryFriendlyByteBuf, StoryJournal> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    writeList(buf, p.arcs, StoryArc::write);
                    buf.writeVarInt(p.tier);
                    buf.writeUtf(p.region);
                    buf.writeVarInt(p.regionTier);
                    writeList(buf, p.entries, JournalEntry::write);
                },
                buf -> new StoryJournal(readList(buf, StoryArc::read), buf.readVarInt(),
                        str(buf), buf.readVarInt(), readList(buf, JournalEntry::read)));

        @Override
        public Type<StoryJournal> type() {
            return TYPE;
        }
    }

    /** S2C — the small ambient banner: current region, tier and any siege. */
    public record StoryHud(String region, int tier, String siege, int siegeSeconds, int siegeAlive)
            implements CustomPacketPayload {
        /**
         * Shared ready-made instance with empty strings and zero counts. It encodes like any other
         * StoryHud.
         */
        public static final StoryHud NONE = new StoryHud("", 0, "", 0, 0);

        public static final Type<StoryHud> TYPE = typeOf("story_hud");
        /**
         * Writes region, tier, siege title, then two VarInt siege counters; the decoder reads them
         * back in the same sequence.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StoryHud> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.region);
                    buf.writeVarInt(p.tier);
                    buf.writeUtf(p.siege);
                    buf.writeVarInt(p.siegeSeconds);
                    buf.writeVarInt(p.siegeAlive);
                },
                buf -> new StoryHud(str(buf), buf.readVarInt(), str(buf), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<StoryHud> type() {
            return TYPE;
        }
    }

    // ── Story Director panel ───────────────────────────────────────────────

    public record DirectorArc(String id, String title, boolean running, List<String> beats) {
        /**
         * Arc row of DirectorSnapshot with its beats as a nested string list capped at 4096.
         */
        static void write(FriendlyByteBuf buf, DirectorArc a) {
            buf.writeUtf(a.id);
            buf.writeUtf(a.title);
            buf.writeBoolean(a.running);
            writeList(buf, a.beats, FriendlyByteBuf::writeUtf);
        }

        static DirectorArc read(FriendlyByteBuf buf) {
            return new DirectorArc(str(buf), str(buf), buf.readBoolean(), readList(buf, Payloads::str));
        }
    }

    /**
     * Region row; threat is a VarLong, while tier and players are VarInts.
     */
    public record DirectorRegion(String id, String name, long threat, int tier, int players) {
        static void write(FriendlyByteBuf buf, DirectorRegion r) {
            buf.writeUtf(r.id);
            buf.writeUtf(r.name);
            buf.writeVarLong(r.threat);
            buf.writeVarInt(r.tier);
            buf.writeVarInt(r.players);
        }

        static DirectorRegion read(FriendlyByteBuf buf) {
            return new DirectorRegion(str(buf), str(buf), buf.readVarLong(), buf.readVarInt(), buf.readVarInt());
        }
    }

    /**
     * Active siege row: VarInt id, title, seconds left and alive count.
     */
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

    /**
     * Log row: id, VarLong age, actor and summary strings, then the canUndo and undone flags.
     */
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

    /** S2C — the director's whole dashboard in one snapshot. */
    public record DirectorSnapshot(boolean admin, int budgetLeft, int budgetMax, long brakeSeconds,
                                   boolean escalation, List<DirectorArc> arcs,
                                   List<DirectorRegion> regions, List<DirectorSiege> sieges,
                                   List<DirectorLog> log)
            implements CustomPacketPayload {
        public static final Type<DirectorSnapshot> TYPE = typeOf("story_director");
        /**
         * Five scalars come first, then four lists, each validated separately by readList on the
         * way in.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DirectorSnapshot> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeBoolean(p.admin);
                    buf.writeVarInt(p.budgetLeft);
                    buf.writeVarInt(p.budgetMax);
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

        @Override
        public Type<DirectorSnapshot> type() {
            return TYPE;
        }
    }

    // ── Story editor ───────────────────────────────────────────────────────

    /** S2C — the story model as JSON. */
    public record StoryState(int version, String json) implements CustomPacketPayload {
        /**
         * Format number stored beside the JSON. This decoder records the version as read and does
         * not compare it with VERSION.
         */
        public static final int VERSION = 1;
        /**
         * Character bound of 262144 for the JSON string. It is passed to both writeUtf and
         * readUtf, so larger story models fail to encode rather than arriving cut short.
         */
        public static final int MAX_JSON = 256 * 1024;
        public static final Type<StoryState> TYPE = typeOf("story_state");
        public static final StreamCodec<RegistryFriendlyByteBuf, StoryState> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeVarInt(p.version);
                    buf.writeUtf(p.json, MAX_JSON);
                },
                buf -> new StoryState(buf.readVarInt(), buf.readUtf(MAX_JSON)));

        @Override
        public Type<StoryState> type() {
            return TYPE;
        }
    }

    /** Companion data as a JSON string. */
    public record Companion(String json) implements CustomPacketPayload {
        /**
         * The same 32767 bound is used for writing and reading the JSON string.
         */
        public static final int MAX_JSON = 32767;
        public static final Type<Companion> TYPE = typeOf("companion");
        public static final StreamCodec<RegistryFriendlyByteBuf, Companion> CODEC = CustomPacketPayload.codec(
                (p, buf) -> buf.writeUtf(p.json, MAX_JSON),
                buf -> new Companion(buf.readUtf(MAX_JSON)));

        @Override
        public Type<Companion> type() {
            return TYPE;
        }
    }

    /** S2C — a story reply: request {@code id}, success flag and text lines. */
    public record StoryReply(int id, boolean ok, List<String> lines) implements CustomPacketPayload {
        public static final Type<StoryReply> TYPE = typeOf("story_reply");
        /**
         * Writes the VarInt request id first, then the success flag, then the text lines as a
         * string list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StoryReply> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeVarInt(p.id);
                    buf.writeBoolean(p.ok);
                    writeList(buf, p.lines, FriendlyByteBuf::writeUtf);
                },
                buf -> new StoryReply(buf.readVarInt(), buf.readBoolean(),
                        readList(buf, Payloads::str)));

        @Override
        public Type<StoryReply> type() {
            return TYPE;
        }
    }

    // ── Worlds ─────────────────────────────────────────────────────────────

    /** S2C — the worlds inventory as one JSON snapshot. */
    public record WorldsState(int version, String json) implements CustomPacketPayload {
        /**
         * Format number stored with the JSON; like StoryState, the decoder reads it without
         * checking it against VERSION.
         */
        public static final int VERSION = 1;
        /**
         * Character bound of 65536 for the worlds JSON, applied on both write and read.
         */
        public static final int MAX_JSON = 64 * 1024;
        public static final Type<WorldsState> TYPE = typeOf("worlds");
        public static final StreamCodec<RegistryFriendlyByteBuf, WorldsState> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeVarInt(p.version);
                    buf.writeUtf(p.json, MAX_JSON);
                },
                buf -> new WorldsState(buf.readVarInt(), buf.readUtf(MAX_JSON)));

        @Override
        public Type<WorldsState> type() {
            return TYPE;
        }
    }

    // ── Quest book ─────────────────────────────────────────────────────────

    public record QuestBookTask(String text, long progress, long goal) {
        /**
         * Task row of QuestBookQuest; progress and goal are VarLongs, so counts beyond the int
         * range still fit.
         */
        static void write(FriendlyByteBuf buf, QuestBookTask t) {
            buf.writeUtf(t.text);
            buf.writeVarLong(t.progress);
            buf.writeVarLong(t.goal);
        }

        static QuestBookTask read(FriendlyByteBuf buf) {
            return new QuestBookTask(str(buf), buf.readVarLong(), buf.readVarLong());
        }
    }

    public record QuestBookQuest(String id, String title, String description, String icon,
                                 int state, List<QuestBookTask> tasks, List<String> rewards,
                                 List<String> requires) {
        /**
         * Values of the state field, sent as a VarInt: LOCKED 0, ACTIVE 1 and DONE 2. The codec
         * does not reject other numbers.
         */
        public static final int LOCKED = 0;
        public static final int ACTIVE = 1;
        public static final int DONE = 2;

        static void write(FriendlyByteBuf buf, QuestBookQuest q) {
            buf.writeUtf(q.id);
            buf.writeUtf(q.title);
            buf.writeUtf(q.description);
            buf.writeUtf(q.icon);
            buf.writeVarInt(q.state);
            // Three nested lists follow the state in a fixed order: tasks, rewards, then required
            // quest ids.
            writeList(buf, q.tasks, QuestBookTask::write);
            writeList(buf, q.rewards, FriendlyByteBuf::writeUtf);
            writeList(buf, q.requires, FriendlyByteBuf::writeUtf);
        }

        static QuestBookQuest read(FriendlyByteBuf buf) {
            return new QuestBookQuest(str(buf), str(buf), str(buf), str(buf), buf.readVarInt(),
                    readList(buf, QuestBookTask::read), readList(buf, Payloads::str),
                    readList(buf, Payloads::str));
        }
    }

    public record QuestBookChapter(String id, String title, String description, String icon,
                                   List<QuestBookQuest> quests) {
        static void write(FriendlyByteBuf buf, QuestBookChapter c) {
            buf.writeUtf(c.id);
            buf.writeUtf(c.title);
            buf.writeUtf(c.description);
            buf.writeUtf(c.icon);
            // The chapter's quests list is the middle level of the book's three-level nesting,
            // capped at 4096 quests per chapter.
            writeList(buf, c.quests, QuestBookQuest::write);
        }

        static QuestBookChapter read(FriendlyByteBuf buf) {
            return new QuestBookChapter(str(buf), str(buf), str(buf), str(buf),
                    readList(buf, QuestBookQuest::read));
        }
    }

    public record QuestBook(List<QuestBookChapter> chapters) implements CustomPacketPayload {
        public static final Type<QuestBook> TYPE = typeOf("quest_book");
        /**
         * The whole book is a single list of chapters. Decoding recurses through chapters, quests
         * and tasks, with readList checking each count separately.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestBook> CODEC = CustomPacketPayload.codec(
                (p, buf) -> writeList(buf, p.chapters, QuestBookChapter::write),
                buf -> new QuestBook(readList(buf, QuestBookChapter::read)));

        @Override
        public Type<QuestBook> type() {
            return TYPE;
        }
    }

    // ── Block protection ───────────────────────────────────────────────────

    /** C2S — asks for the area's protected cells. Carries no data. */
    public record BlockProtectionRequest() implements CustomPacketPayload {
        public static final Type<BlockProtectionRequest> TYPE = typeOf("block_protection_request");
        /**
         * The encoder writes nothing and the decoder consumes nothing, so the payload body is
         * empty and each decode yields a new instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BlockProtectionRequest> CODEC = CustomPacketPayload.codec(
                (p, b) -> {},
                b -> new BlockProtectionRequest());

        @Override
        public Type<BlockProtectionRequest> type() {
            return TYPE;
        }
    }

    /** S2C — the no-build cells around {@code (centerX, centerZ)} within {@code radius}. */
    public record BlockProtection(int version, String dimension, int centerX, int centerZ,
            int radius, List<Long> noBuild) implements CustomPacketPayload {
        public static final Type<BlockProtection> TYPE = typeOf("block_protection");
        /**
         * Writes version, dimension, the fixed-int center, radius and the no-build longs. Unlike
         * PvpSnapshot, the decoder here accepts any version number.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BlockProtection> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeVarInt(p.version);
                    buf.writeUtf(p.dimension);
                    buf.writeInt(p.centerX);
                    buf.writeInt(p.centerZ);
                    buf.writeVarInt(p.radius);
                    writeList(buf, p.noBuild, FriendlyByteBuf::writeLong);
                },
                buf -> new BlockProtection(buf.readVarInt(), str(buf), buf.readInt(),
                        buf.readInt(), buf.readVarInt(), readList(buf, FriendlyByteBuf::readLong)));

        @Override
        public Type<BlockProtection> type() {
            return TYPE;
        }
    }
}
