/*
 * Records links between paired connector blocks across ships when a schematic is saved, and
 * re-creates those links after the ships are rebuilt. Everything works through reflection on
 * Minecraft NBT and block-entity objects. capture reads each ship's block NBT and turns partner
 * positions into ship-relative endpoints. It writes them as two lists on the target tag. Restore
 * needs one thread to call beginRestore first, then registerAssembled once per rebuilt ship, then
 * finishRestore. They share a per-thread RestoreContext, which maps each source ship UUID to its
 * placement frame so endpoints can be found again as block entities.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Captures Cardan connector and hydraulic connection head links into schematic NBT
 * and relinks the restored block entities afterwards, all through reflection.
 */
public final class DirectTransmissionLinkageBridge {
    private static final String CARDAN_KEY = "sable_schematics_cardan_links_v1";
    private static final String HYD_KEY = "sable_schematics_hydraulic_links_v1";
    private static final String CARDAN_ID = "sable_kardanwelle:cardan_connector";
    private static final String HYD_ID = "aeronautics_utility_objects:hydraulic_connection_head";
    /**
     * Holds the restore state for the current thread only, so all three restore calls must run on
     * the same thread. finishRestore always clears it; a second beginRestore replaces it.
     */
    private static final ThreadLocal<RestoreContext> RESTORE = new ThreadLocal<>();

    private DirectTransmissionLinkageBridge() {}

    /**
     * Identifies a block by the source UUID of the ship it was captured from and by its x,y,z
     * offset from that ship's plot minimum corner at capture time.
     */
    record Endpoint(UUID ship, int[] local) {}

    /**
     * partnerAbs is the partner's absolute position as stored in the connector's own NBT, not yet
     * resolved to an endpoint.
     */
    record RawCardan(Endpoint endpoint, int[] partnerAbs) {}

    /**
     * Hydraulic head tuning values copied verbatim from block NBT. Missing integer keys read as 0
     * and a missing free flag reads as false.
     */
    record HydSettings(
            int expected,
            int returnForce,
            int stretch,
            boolean free,
            int redMin,
            int redMax) {}

    /**
     * targetAbs is the linked head's absolute position in the target ship's plot; capture turns it
     * into an endpoint by subtracting that ship's plot minimum.
     */
    record RawHyd(Endpoint endpoint, UUID targetShip, int[] targetAbs, HydSettings settings) {}

    /**
     * A link with endpoints in no fixed order; capture stores each pair once, whichever side was
     * seen first.
     */
    record CardanLink(Endpoint a, Endpoint b) {}

    /**
     * Keeps both heads' settings, because relinking may need to restore them on each side
     * separately.
     */
    record HydLink(Endpoint a, Endpoint b, HydSettings aSettings, HydSettings bSettings) {}

    /**
     * Placement data for one rebuilt ship: its new sub-level and UUID, the new plot center, the
     * anchors and placement settings used to place the schematic, and the build offset stored in
     * its ship tag.
     */
    record Frame(
            Object subLevel,
            UUID freshUuid,
            int[] plotCenter,
            int[] schematicAnchor,
            Object settings,
            int[] assemblyAnchor,
            int[] buildOffset) {}

    /**
     * Filled by beginRestore and registerAssembled, and read once by finishRestore.
     */
    static final class RestoreContext {
        final List<CardanLink> cardan = new ArrayList<>();
        final List<HydLink> hydraulic = new ArrayList<>();
        final Map<UUID, Frame> frames = new HashMap<>();
    }

    /**
     * Does nothing unless shipSource is Iterable. Any failure is logged and stops the capture, and
     * then neither link list is written.
     */
    public static void capture(Object target, Object shipSource) {
        if (target == null || !(shipSource instanceof Iterable<?> ships)) return;
        try {
            // Plot minimum corner per source ship UUID
            Map<UUID, int[]> plotMinBySource = new HashMap<>();
            // Each entry may expose ship and plotMin as accessor methods or as fields; the method
            // is tried first. Entries with neither are skipped.
            for (Object entry : ships) {
                if (entry == null) continue;
                Object ship = tryCall(entry, "ship");
                if (ship == null) ship = field(entry, "ship");
                Object plotMin = tryCall(entry, "plotMin");
                if (plotMin == null) plotMin = field(entry, "plotMin");
                if (ship == null || plotMin == null) continue;
                Object uuid = call(ship, "getUniqueId");
                if (uuid instanceof UUID id) plotMinBySource.put(id, xyz(plotMin));
            }

            // The second argument of getList is the NBT element type; 10 selects compound entries,
            // as the ship and block lists hold.
            Object snapshots = call(target, "getList", "ships", 10);
            List<RawCardan> rawCardan = new ArrayList<>();
            List<RawHyd> rawHyd = new ArrayList<>();
            Map<String, Endpoint> byAbsolutePos = new HashMap<>();
            Map<String, HydSettings> hydByEndpoint = new HashMap<>();
            int shipCount = intCall(snapshots, "size");
            for (int i = 0; i < shipCount; i++) {
                Object ship = call(snapshots, "getCompound", i);
                UUID source = (UUID) call(ship, "getUUID", "source_uuid");
                int[] plotMin = plotMinBySource.get(source);
                // Ships whose source has no known plot minimum can't be turned into absolute
                // positions, so all their blocks are skipped.
                if (plotMin == null) continue;
                Object template = call(ship, "getCompound", "template");
                Object blocks = call(template, "getList", "blocks", 10);
                int blockCount = intCall(blocks, "size");
                for (int b = 0; b < blockCount; b++) {
                    Object block = call(blocks, "getCompound", b);
                    if (!boolCall(block, "contains", "nbt", 10)) continue;
                    Object nbt = call(block, "getCompound", "nbt");
                    String id = String.valueOf(call(nbt, "getString", "id"));
                    if (!CARDAN_ID.equals(id) && !HYD_ID.equals(id)) continue;
                    // Block positions are an int list (type 3). intList keeps at most three
                    // values, and a shorter list is rejected below.
                    int[] local = intList(call(block, "getList", "pos", 3));
                    if (local.length < 3) continue;
                    Endpoint endpoint = new Endpoint(source, local);
                    // Indexes every connector or head by absolute position, for example plotMin
                    // (100,64,200) plus local (1,2,3) gives key "101,66,203". A later block at the
                    // same absolute position overwrites the earlier one.
                    byAbsolutePos.put(absKey(add3(plotMin, local)), endpoint);
                    if (CARDAN_ID.equals(id)) {
                        // A Cardan connector counts as linked only when all three partner
                        // coordinates are present as ints.
                        if (hasInt(nbt, "PartnerX") && hasInt(nbt, "PartnerY") && hasInt(nbt, "PartnerZ")) {
                            rawCardan.add(new RawCardan(endpoint, new int[] {
                                intCall(nbt, "getInt", "PartnerX"),
                                intCall(nbt, "getInt", "PartnerY"),
                                intCall(nbt, "getInt", "PartnerZ")}));
                        }
                    } else if (hasUuid(nbt, "LinkedSubLevel")) {
                        UUID targetShip = (UUID) call(nbt, "getUUID", "LinkedSubLevel");
                        int[] p = intArray(call(nbt, "getIntArray", "LinkedPos"));
                        if (p.length < 3) continue;
                        HydSettings settings = readHydSettings(nbt);
                        rawHyd.add(new RawHyd(endpoint, targetShip, p, settings));
                        // Remembers each head's own settings so the partner side of a link can use
                        // them below.
                        hydByEndpoint.put(endpointKey(endpoint), settings);
                    }
                }
            }

            List<CardanLink> cardan = new ArrayList<>();
            Set<String> seenCardan = new HashSet<>();
            for (RawCardan raw : rawCardan) {
                // The partner is found by absolute position among all captured connectors of all
                // ships. A partner outside the captured ships gives null, and its link is dropped.
                Endpoint partner = byAbsolutePos.get(absKey(raw.partnerAbs()));
                // pairKey ignores order, so A pointing to B and B pointing to A produce one link;
                // the first seen decides which end is a.
                if (partner == null || !seenCardan.add(pairKey(raw.endpoint(), partner))) continue;
                cardan.add(new CardanLink(raw.endpoint(), partner));
            }

            List<HydLink> hyd = new ArrayList<>();
            Set<String> seenHyd = new HashSet<>();
            for (RawHyd raw : rawHyd) {
                int[] targetPlotMin = plotMinBySource.get(raw.targetShip());
                // A head linked to a ship that isn't in the capture source has no plot minimum, so
                // its link is dropped.
                if (targetPlotMin == null) continue;
                // Example: targetAbs (50,70,90) minus target plot minimum (48,64,80) gives local
                // (2,6,10).
                Endpoint partner = new Endpoint(raw.targetShip(), sub3(raw.targetAbs(), targetPlotMin));
                if (!seenHyd.add(pairKey(raw.endpoint(), partner))) continue;
                // If the partner head was not captured with a link of its own, it reuses this
                // head's settings for both sides.
                HydSettings partnerSettings = hydByEndpoint.getOrDefault(endpointKey(partner), raw.settings());
                hyd.add(new HydLink(raw.endpoint(), partner, raw.settings(), partnerSettings));
            }

            writeCardan(target, cardan);
            writeHydraulic(target, hyd);
            System.out.println("[Sable Schematics] Direct Cardan capture links=" + cardan.size());
            System.out.println("[Sable Schematics] Direct hydraulic capture links=" + hyd.size());
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Direct T&L capture failed: " + root(t));
        }
    }

    /**
     * Any read error is only logged. Links read before the error stay in the context, and the
     * context is installed either way.
     */
    public static void beginRestore(Object tag) {
        RestoreContext context = new RestoreContext();
        try {
            Object cardanList = call(tag, "getList", CARDAN_KEY, 10);
            int cardanCount = intCall(cardanList, "size");
            for (int i = 0; i < cardanCount; i++) {
                Object link = call(cardanList, "getCompound", i);
                // Expects the "a_ship"/"a_local" and "b_ship"/"b_local" layout that writeEndpoint
                // produces.
                context.cardan.add(new CardanLink(readEndpoint(link, "a"), readEndpoint(link, "b")));
            }
            Object hydList = call(tag, "getList", HYD_KEY, 10);
            int hydCount = intCall(hydList, "size");
            for (int i = 0; i < hydCount; i++) {
                Object link = call(hydList, "getCompound", i);
                context.hydraulic.add(new HydLink(
                        readEndpoint(link, "a"), readEndpoint(link, "b"),
                        readSettings(link, "a"), readSettings(link, "b")));
            }
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Direct T&L restore metadata failed: " + root(t));
        }
        RESTORE.set(context);
        System.out.println("[Sable Schematics] Direct T&L restore queued cardan=" + context.cardan.size()
                + " hydraulic=" + context.hydraulic.size());
    }

    /**
     * Ignored unless beginRestore ran on this thread and every argument is non-null. Must run for
     * a ship before finishRestore, or that ship's endpoints resolve to nothing.
     */
    public static void registerAssembled(
            Object shipTag,
            Object subLevel,
            Object schematicAnchor,
            Object settings,
            Object assemblyAnchor) {
        RestoreContext context = RESTORE.get();
        if (context == null || shipTag == null || subLevel == null
                || schematicAnchor == null || settings == null || assemblyAnchor == null) return;
        try {
            UUID sourceUuid = (UUID) call(shipTag, "getUUID", "source_uuid");
            UUID freshUuid = (UUID) call(subLevel, "getUniqueId");
            Object plot = call(subLevel, "getPlot");
            // The plot center is taken at registration. endpointBlockEntity later reads it again
            // for lookups, and this copy only feeds restoredPos.
            int[] plotCenter = xyz(call(plot, "getCenterBlock"));
            int[] buildOffset = intArray(call(shipTag, "getIntArray", "build_offset"));
            // A missing or short build_offset array is treated as no offset.
            if (buildOffset.length < 3) buildOffset = new int[] {0, 0, 0};
            // Frames are keyed by source UUID because captured endpoints refer to ships by their
            // source UUID. A second ship tag with the same source replaces the first.
            context.frames.put(sourceUuid, new Frame(
                    subLevel, freshUuid, plotCenter, xyz(schematicAnchor), settings,
                    xyz(assemblyAnchor), buildOffset));
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Direct T&L ship mapping failed: " + root(t));
        }
    }

    /**
     * Each link is tried on its own, so one failure doesn't stop the rest. A link counts as
     * missing when either end isn't a matching block entity, and as failed when relinking returns
     * false or throws.
     */
    public static void finishRestore(Object level) {
        RestoreContext context = RESTORE.get();
        if (context == null) return;
        try {
            int restored = 0;
            int missing = 0;
            int failed = 0;
            for (CardanLink link : context.cardan) {
                try {
                    Object a = endpointBlockEntity(context, link.a());
                    Object b = endpointBlockEntity(context, link.b());
                    // Matches by suffix of the fully qualified class name, so any package with
                    // that class name is accepted.
                    if (!isClass(a, "CardanConnectorBlockEntity") || !isClass(b, "CardanConnectorBlockEntity")) {
                        missing++;
                        continue;
                    }
                    if (relinkCardan(a, b)) restored++;
                    else failed++;
                } catch (Throwable t) {
                    failed++;
                    System.err.println("[Sable Schematics] Direct Cardan relink failed: " + root(t));
                }
            }
            System.out.println("[Sable Schematics] Direct Cardan restore complete restored=" + restored
                    + " missing=" + missing + " failed=" + failed);

            restored = 0;
            missing = 0;
            failed = 0;
            for (HydLink link : context.hydraulic) {
                try {
                    Object a = endpointBlockEntity(context, link.a());
                    Object b = endpointBlockEntity(context, link.b());
                    if (!isClass(a, "HydraulicConnectionHeadBlockEntity")
                            || !isClass(b, "HydraulicConnectionHeadBlockEntity")) {
                        missing++;
                        continue;
                    }
                    if (relinkHydraulic(a, b, link.aSettings(), link.bSettings())) restored++;
                    else failed++;
                } catch (Throwable t) {
                    failed++;
                    System.err.println("[Sable Schematics] Direct hydraulic relink failed: " + root(t));
                }
            }
            System.out.println("[Sable Schematics] Direct hydraulic restore complete restored=" + restored
                    + " missing=" + missing + " failed=" + failed);
        } finally {
            RESTORE.remove();
        }
    }

    /**
     * Clearing and preparing are optional steps, skipped if the methods don't exist. linkTo must
     * exist, or this throws into the caller's failed count.
     */
    static boolean relinkCardan(Object a, Object b) throws Exception {
        tryCall(a, "clearLinkState");
        tryCall(b, "clearLinkState");
        tryCall(a, "prepareForLinking");
        tryCall(b, "prepareForLinking");
        Object directResult = call(a, "linkTo", b);
        // isLinked is preferred; hasLinkedPartner is consulted only when isLinked is absent or not
        // boolean, and anything else counts as not linked.
        boolean aLinked = boolValue(tryCall(a, "isLinked"), boolValue(tryCall(a, "hasLinkedPartner"), false));
        boolean bLinked = boolValue(tryCall(b, "isLinked"), boolValue(tryCall(b, "hasLinkedPartner"), false));
        // Success if linkTo itself returned true, or if afterwards both sides report being linked.
        return boolValue(directResult, false) || (aLinked && bLinked);
    }

    static boolean relinkHydraulic(Object a, Object b, HydSettings aSettings, HydSettings bSettings) throws Exception {
        // All hydraulic-specific linking, including use of the saved settings, happens in
        // HydraulicRelinkCompat.
        return HydraulicRelinkCompat.relink(a, b, aSettings, bSettings);
    }

    private static void clearHydraulicStaleReferences(Object be) {
        for (String field : new String[] {"linkedPos", "linkedSubLevelId", "constraintHandle",
                "cachedLinkedHead", "cachedLinkedHeadPos", "cachedLinkedHeadSubLevelId"}) {
            setFieldIfPresent(be, field, null);
        }
        setFieldIfPresent(be, "preservingLinkForSubLevelMove", Boolean.FALSE);
    }

    private static void restoreHydSettings(Object be, HydSettings settings) {
        if (settings == null) return;
        tryCall(be, "setExpectedLengthTenths", settings.expected());
        tryCall(be, "setReturnForce", settings.returnForce());
        tryCall(be, "setStretchResistance", settings.stretch());
        setFieldIfPresent(be, "freeMode", settings.free());
        Object redstoneOverride = tryCall(be, "applyRedstoneLengthRangeLocal",
                settings.redMin(), settings.redMax(), false);
        if (redstoneOverride == null) {
            tryCall(be, "setRedstoneLengthRangeAndMirror", settings.redMin(), settings.redMax());
        }
    }

    /**
     * Returns null when the endpoint's ship was never registered, so the link is counted as
     * missing rather than failed.
     */
    private static Object endpointBlockEntity(RestoreContext context, Endpoint endpoint) throws Exception {
        Frame frame = context.frames.get(endpoint.ship());
        if (frame == null) return null;
        Object absolute = restoredPos(frame, endpoint.local());
        Object plot = call(frame.subLevel(), "getPlot");
        int[] center = xyz(call(plot, "getCenterBlock"));
        int[] abs = xyz(absolute);
        Object accessor = call(plot, "getEmbeddedLevelAccessor");
        // Converts the absolute position to plot-relative coordinates, for example absolute
        // (3,102,3) with center (0,100,0) gives (3,2,3), for the embedded level accessor.
        Object local = blockPos(abs[0] - center[0], abs[1] - center[1], abs[2] - center[2]);
        Object be = tryCall(accessor, "getBlockEntity", local);
        if (be != null) return be;
        // Falls back to looking up the absolute position in the sub-level's level when the
        // accessor has no block entity there.
        Object level = tryCall(frame.subLevel(), "getLevel");
        return level == null ? null : tryCall(level, "getBlockEntity", absolute);
    }

    /**
     * Maps a captured local offset to its absolute position in the new plot, as the structure
     * placement would have placed it. Example: build offset (2,0,0) plus local (1,2,3) is (3,2,3).
     * With no rotation or mirror it stays (3,2,3). Schematic anchor (10,64,10) gives (13,66,13).
     * Moving from assembly anchor (10,64,10) to plot center (0,100,0) yields (3,102,3).
     */
    private static Object restoredPos(Frame frame, int[] local) throws Exception {
        int[] assemblyLocal = new int[] {
            frame.buildOffset()[0] + local[0],
            frame.buildOffset()[1] + local[1],
            frame.buildOffset()[2] + local[2]};
        Object relativePos = blockPos(assemblyLocal[0], assemblyLocal[1], assemblyLocal[2]);
        // Applies the placement settings' mirror, rotation and pivot, as StructureTemplate does
        // for each block.
        Object relative = calculateRelativePosition(frame.settings(), relativePos);
        int[] offset = xyz(relative);
        int x = frame.schematicAnchor()[0] + offset[0];
        int y = frame.schematicAnchor()[1] + offset[1];
        int z = frame.schematicAnchor()[2] + offset[2];
        return blockPos(
                frame.plotCenter()[0] + x - frame.assemblyAnchor()[0],
                frame.plotCenter()[1] + y - frame.assemblyAnchor()[1],
                frame.plotCenter()[2] + z - frame.assemblyAnchor()[2]);
    }

    private static Object calculateRelativePosition(Object settings, Object local) throws Exception {
        Class<?> template = Class.forName("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate");
        // Resolved by name at each call; findMethod accepts only a static method with a matching
        // signature.
        return callStatic(template, "calculateRelativePosition", settings, local);
    }

    /**
     * Reads from block NBT, whose keys differ from the prefixed keys that writeSettings and
     * readSettings use in the link list.
     */
    private static HydSettings readHydSettings(Object tag) throws Exception {
        return new HydSettings(
                intCall(tag, "getInt", "ExpectedLengthTenths"),
                intCall(tag, "getInt", "ReturnForce"),
                intCall(tag, "getInt", "StretchResistance"),
                boolValue(tryCall(tag, "getBoolean", "FreeMode"), false),
                intCall(tag, "getInt", "RedstoneMinLengthTenths"),
                intCall(tag, "getInt", "RedstoneMaxLengthTenths"));
    }

    private static void writeCardan(Object target, List<CardanLink> links) throws Exception {
        Object list = construct("net.minecraft.nbt.ListTag");
        for (CardanLink link : links) {
            Object tag = construct("net.minecraft.nbt.CompoundTag");
            writeEndpoint(tag, "a", link.a());
            writeEndpoint(tag, "b", link.b());
            add(list, tag);
        }
        // Replaces any list already stored under this key, including an empty list when no links
        // were found.
        call(target, "put", CARDAN_KEY, list);
    }

    private static void writeHydraulic(Object target, List<HydLink> links) throws Exception {
        Object list = construct("net.minecraft.nbt.ListTag");
        for (HydLink link : links) {
            Object tag = construct("net.minecraft.nbt.CompoundTag");
            writeEndpoint(tag, "a", link.a());
            writeEndpoint(tag, "b", link.b());
            writeSettings(tag, "a", link.aSettings());
            writeSettings(tag, "b", link.bSettings());
            add(list, tag);
        }
        call(target, "put", HYD_KEY, list);
    }

    private static void writeEndpoint(Object tag, String prefix, Endpoint endpoint) throws Exception {
        call(tag, "putUUID", prefix + "_ship", endpoint.ship());
        // The local array is stored as given, so a restored endpoint has exactly the three
        // coordinates captured.
        call(tag, "putIntArray", prefix + "_local", endpoint.local());
    }

    private static Endpoint readEndpoint(Object tag, String prefix) throws Exception {
        return new Endpoint(
                (UUID) call(tag, "getUUID", prefix + "_ship"),
                intArray(call(tag, "getIntArray", prefix + "_local")));
    }

    private static void writeSettings(Object tag, String prefix, HydSettings settings) throws Exception {
        call(tag, "putInt", prefix + "_expected", settings.expected());
        call(tag, "putInt", prefix + "_return", settings.returnForce());
        call(tag, "putInt", prefix + "_stretch", settings.stretch());
        call(tag, "putBoolean", prefix + "_free", settings.free());
        call(tag, "putInt", prefix + "_rmin", settings.redMin());
        call(tag, "putInt", prefix + "_rmax", settings.redMax());
    }

    private static HydSettings readSettings(Object tag, String prefix) throws Exception {
        return new HydSettings(
                intCall(tag, "getInt", prefix + "_expected"),
                intCall(tag, "getInt", prefix + "_return"),
                intCall(tag, "getInt", prefix + "_stretch"),
                boolValue(call(tag, "getBoolean", prefix + "_free"), false),
                intCall(tag, "getInt", prefix + "_rmin"),
                intCall(tag, "getInt", prefix + "_rmax"));
    }

    private static boolean hasInt(Object tag, String key) {
        // Type 3 requires an int tag. Any reflection failure is reported as absent instead of
        // propagating.
        try { return boolCall(tag, "contains", key, 3); }
        catch (Throwable ignored) { return false; }
    }

    private static boolean hasUuid(Object tag, String key) {
        Object result = tryCall(tag, "hasUUID", key);
        if (result instanceof Boolean b) return b;
        // Without hasUUID, a four-int array is treated as a stored UUID, the form NBT uses for
        // UUIDs.
        return intArray(tryCall(tag, "getIntArray", key)).length == 4;
    }

    private static int[] add3(int[] a, int[] b) { return new int[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }

    private static int[] sub3(int[] a, int[] b) { return new int[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }

    /**
     * Reads only the first three elements, so shorter arrays throw ArrayIndexOutOfBoundsException.
     */
    private static String absKey(int[] p) { return p[0] + "," + p[1] + "," + p[2]; }

    private static String endpointKey(Endpoint endpoint) {
        return endpoint.ship() + ":" + absKey(endpoint.local());
    }

    private static String pairKey(Endpoint a, Endpoint b) {
        String ka = endpointKey(a);
        String kb = endpointKey(b);
        // Orders the two keys so swapping a and b gives the same string, for example
        // "u:1,2,3|v:4,5,6" either way.
        return ka.compareTo(kb) <= 0 ? ka + "|" + kb : kb + "|" + ka;
    }

    private static boolean isClass(Object value, String simpleName) {
        return value != null && value.getClass().getName().endsWith(simpleName);
    }

    private static int[] intList(Object list) throws Exception {
        // Keeps at most three values. A list with fewer gives a shorter array, which callers
        // reject by length.
        int[] result = new int[Math.min(intCall(list, "size"), 3)];
        for (int i = 0; i < result.length; i++) result[i] = intCall(list, "getInt", i);
        return result;
    }

    /**
     * Null or any other type yields an empty array, which callers treat as missing through their
     * length checks.
     */
    private static int[] intArray(Object value) { return value instanceof int[] p ? p : new int[0]; }

    private static int[] xyz(Object pos) throws Exception { return new int[] {intCall(pos, "getX"), intCall(pos, "getY"), intCall(pos, "getZ")}; }

    private static Object blockPos(int x, int y, int z) throws Exception {
        Class<?> type = Class.forName("net.minecraft.core.BlockPos");
        return type.getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
    }

    private static Object construct(String className) throws Exception {
        return Class.forName(className).getConstructor().newInstance();
    }

    private static void add(Object list, Object value) throws Exception { call(list, "add", value); }

    /**
     * Searches declared fields up the class chain and returns the first readable match. Returns
     * null when absent, which can't be told apart from a field holding null.
     */
    private static Object field(Object target, String name) {
        Class<?> type = target == null ? null : target.getClass();
        while (type != null && type != Object.class) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) { type = type.getSuperclass(); }
        }
        return null;
    }

    /**
     * Stops at the first class declaring the name. Null is never written to a primitive field, and
     * any other set failure, such as a type mismatch, is silently ignored.
     */
    private static void setFieldIfPresent(Object target, String name, Object value) {
        if (target == null) return;
        Class<?> type = target.getClass();
        while (type != null && type != Object.class) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                if (value == null && field.getType().isPrimitive()) return;
                field.set(target, value);
                return;
            } catch (NoSuchFieldException missing) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    private static int intCall(Object target, String name, Object... args) throws Exception {
        Object value = call(target, name, args);
        // A non-numeric result, including a null return, counts as 0.
        return value instanceof Number n ? n.intValue() : 0;
    }

    private static boolean boolCall(Object target, String name, Object... args) throws Exception {
        return boolValue(call(target, name, args), false);
    }

    private static boolean boolValue(Object value, boolean fallback) {
        return value instanceof Boolean b ? b : fallback;
    }

    /**
     * Any failure, including a missing method, returns null, the same as a method that returns
     * void or null.
     */
    private static Object tryCall(Object target, String name, Object... args) {
        try { return call(target, name, args); }
        catch (Throwable ignored) { return null; }
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Fails early with the method name so the log shows which step hit a null object.
        if (target == null) throw new NullPointerException(name + " target is null");
        Method method = findMethod(target.getClass(), name, args, false);
        method.setAccessible(true);
        // Exceptions thrown by the invoked method itself are rethrown directly, not wrapped.
        try { return method.invoke(target, args); }
        catch (InvocationTargetException e) { throw unwrap(e); }
    }

    private static Object callStatic(Class<?> type, String name, Object... args) throws Exception {
        Method method = findMethod(type, name, args, true);
        method.setAccessible(true);
        try { return method.invoke(null, args); }
        catch (InvocationTargetException e) { throw unwrap(e); }
    }

    /**
     * Declared methods, private ones included, are searched from the class upward before public
     * inherited ones such as interface methods. The first match by name, argument count and
     * argument types wins. Overload order from getDeclaredMethods is unspecified, so ambiguous
     * overloads may resolve either way.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args, boolean staticOnly) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                if (staticOnly && !Modifier.isStatic(method.getModifiers())) continue;
                if (matches(method.getParameterTypes(), args)) return method;
            }
        }
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            if (staticOnly && !Modifier.isStatic(method.getModifiers())) continue;
            if (matches(method.getParameterTypes(), args)) return method;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " args=" + Arrays.toString(args));
    }

    /**
     * Example: args ("ships", 10) match (String, int) because the Integer is checked against int's
     * wrapper. A null argument matches any non-primitive parameter.
     */
    private static boolean matches(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
                continue;
            }
            Class<?> expected = wrap(types[i]);
            if (!expected.isAssignableFrom(args[i].getClass())) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    private static Exception unwrap(InvocationTargetException e) {
        Throwable t = e.getCause();
        // Errors and other non-Exception causes are wrapped so callers only need to handle
        // Exception.
        return t instanceof Exception ex ? ex : new RuntimeException(t);
    }

    private static String root(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        return c.getClass().getSimpleName() + ": " + c.getMessage();
    }
}
