/*
 * Saves drive-by-wire (DBW) and drive-by-sable (DBS) cable links and swivel bearing links
 * alongside a schematic's saved tag, then rebuilds them after the schematic is pasted. Every game
 * and mod call goes through reflection. Capture turns each link endpoint into one of two forms: a
 * ship UUID plus a block offset inside that ship's plot, or a "static" offset inside the selected
 * region. Restore runs in order on one thread: beginRestore creates a ThreadLocal context,
 * registerAssembled and registerStaticPlacement record where each ship and the static structure
 * landed, and finishRestore rebuilds the links and then clears the context. When only DBS is
 * present, both capture and restore first rename DBW block and block-entity ids in the saved
 * templates to their DBS equivalents.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Holds only static members; the one piece of mutable state is the per-thread restore context in
 * RESTORE.
 */
public final class DbwDbsCompat {
    /**
     * Key in the saved tag for the cable-link compound that capture writes and finishRestore
     * reads. It is written only when at least one link was captured.
     */
    private static final String SIDECAR = "sable_schematics_dbw_dbs";
    /**
     * Key in the saved tag for the swivel bearing compound, whose "links" list holds one compound
     * per reattachable bearing.
     */
    private static final String BEARING_SIDECAR = "sable_schematics_simulated_swivel_bearings";
    /**
     * Per-link keys. An endpoint carries either a UUID key or its *_STATIC flag; the matching
     * *_LOCAL array is a ship-plot offset in the first case and a selection offset in the second.
     */
    private static final String CONNECTIONS = "connections";
    private static final String SOURCE_UUID = "source_uuid";
    private static final String SOURCE_LOCAL = "source_local";
    private static final String SINK_UUID = "sink_uuid";
    private static final String SINK_LOCAL = "sink_local";
    private static final String DIRECTION = "direction";
    private static final String CHANNEL = "channel";
    private static final String SINK_CHANNEL = "sink_channel";
    /**
     * Records which manager the link came from ("dbw" or "dbs"); createConnection prefers that
     * route when its mod is installed.
     */
    private static final String BACKEND = "backend";
    private static final String SOURCE_STATIC = "source_static";
    private static final String SINK_STATIC = "sink_static";
    /**
     * Legacy global-data compound; the two event keys below name entries inside it that hold cable
     * links and bearing links.
     */
    private static final String PHOTOMANCY_GLOBAL = "photomancy_global_extra_data";
    private static final String PHOTOMANCY_DBW_EVENT = "sable_schematic_api:drivebywire/wires";
    private static final String PHOTOMANCY_BEARING_EVENT = "sable_schematic_api:simulated/swivel_bearing";
    /**
     * Keys of one bearing link: where the bearing sits, where its plate sits, and the UUID of the
     * sublevel the bearing was attached to.
     */
    private static final String BEARING_UUID = "bearing_uuid";
    private static final String BEARING_LOCAL = "bearing_local";
    private static final String PLATE_UUID = "plate_uuid";
    private static final String PLATE_LOCAL = "plate_local";
    private static final String ATTACHED_UUID = "attached_uuid";
    private static final String BEARING_STATIC = "bearing_static";
    private static final String PLATE_STATIC = "plate_static";
    /**
     * Restore context for the current thread, set by beginRestore and removed by finishRestore.
     * While it is unset, the register methods and finishRestore return at once, so all restore
     * calls must run on the thread that called beginRestore.
     */
    private static final ThreadLocal<RestoreContext> RESTORE = new ThreadLocal<>();

    private DbwDbsCompat() {
    }

    /**
     * Captures links from level into saved, which it also edits in place. min and max are opposite
     * corners of the selection, in any order. ships is iterated as records exposing ship() and,
     * optionally, plotMin(). Bearings are handled before cables, and each backend is scanned only
     * when its mod or manager class is present.
     */
    public static void capture(Object level, Object min, Object max, Object ships, Object saved) {
        try {
            boolean dbw = modOrClass("drivebywire", "edn.stratodonut.drivebywire.wire.WireNetworkManager");
            boolean dbs = modOrClass("drivebysable", "edn.lakeopossmc.drivebysable.cable.CableNetworkManager");
            // With DBS alone, DBW block ids are renamed before the bearing pass reads the same
            // templates.
            if (dbs && !dbw) rewriteMaster(saved, true);
            List<Frame> frames = framesFromShips(ships);
            // Besides recording bearing links, this strips the original sublevel and plate
            // references from the saved block entities.
            captureAndSanitizeSimulatedBearings(saved, frames);
            // Becomes an empty array when build_normalize is missing; endpointRef then treats each
            // missing component as 0.
            int[] normalizedOrigin = intArray(saved, "build_normalize");
            Object connections = newListTag();
            int count = 0;
            int skipped = 0;
            // Shared by both backends. The dedupe key leaves out the backend name, so a link
            // reported by both managers is written once, under whichever backend is scanned first
            // (DBW).
            Set<String> seen = new HashSet<>();
            if (dbw) {
                // result[0] is the number of captured links and result[1] the number of links
                // dropped because an endpoint fell outside the capture.
                int[] result = captureNetwork(level, min, max, normalizedOrigin, frames, "dbw", connections, seen, "edn.stratodonut.drivebywire.wire.WireNetworkManager", false);
                count += result[0];
                skipped += result[1];
            }
            if (dbs) {
                int[] result = captureNetwork(level, min, max, normalizedOrigin, frames, "dbs", connections, seen, "edn.lakeopossmc.drivebysable.cable.CableNetworkManager", true);
                count += result[0];
                skipped += result[1];
            }
            // If every link was skipped, no sidecar is written and the skip count appears only in
            // the log.
            if (count > 0) {
                Object payload = newCompoundTag();
                invoke(payload, "put", CONNECTIONS, connections);
                if (skipped > 0) invoke(payload, "putInt", "skipped_external", skipped);
                invoke(saved, "put", SIDECAR, payload);
                logInfo("[Sable Schematics] Captured " + count + " DBW/DBS cable connection(s)" + (skipped > 0 ? "; skipped " + skipped + " external link(s)" : "") + ".");
            }
        } catch (Throwable throwable) {
            logWarn("[Sable Schematics] DBW/DBS capture compatibility failed: " + rootMessage(throwable));
        }
    }

    /**
     * Walks one manager's network map: packed source position -> channel id -> iterable of
     * connections. Each connection is turned into a sidecar compound and appended to connections.
     * Returns {captured, skipped, total links seen}.
     */
    private static int[] captureNetwork(
        Object level,
        Object min,
        Object max,
        int[] normalizedOrigin,
        List<Frame> frames,
        String backendName,
        Object connections,
        Set<String> seen,
        String managerClassName,
        boolean dbs
    ) throws Exception {
        Class<?> managerClass = loadClass(managerClassName);
        Object manager = invokeStatic(managerClass, "get", level);
        // For DBS, a missing getNetwork method or a non-map result falls back to the manager's
        // "sinks" field, searched up the class hierarchy. For DBW, a missing getNetwork throws,
        // which ends the whole capture.
        Object rawNetwork = dbs ? tryInvoke(manager, "getNetwork") : invoke(manager, "getNetwork");
        if (dbs && !(rawNetwork instanceof Map<?, ?>)) {
            rawNetwork = field(manager, "sinks");
        }
        // A network that is not a map contributes nothing and is not logged.
        if (!(rawNetwork instanceof Map<?, ?> network)) return new int[]{0, 0};

        int count = 0;
        int skipped = 0;
        int total = 0;
        for (Map.Entry<?, ?> sourceEntry : network.entrySet()) {
            // Entries with non-numeric keys are skipped without being counted in any total.
            if (!(sourceEntry.getKey() instanceof Number sourceNumber)) continue;
            Object sourceBlock = blockPosOf(sourceNumber.longValue());
            // Resolved once per source entry. If it is null, every connection under this source
            // counts as skipped.
            EndpointRef source = endpointRef(level, frames, min, max, normalizedOrigin, sourceBlock);
            if (!(sourceEntry.getValue() instanceof Map<?, ?> channels)) continue;
            for (Map.Entry<?, ?> channelEntry : channels.entrySet()) {
                String channelId = String.valueOf(channelEntry.getKey());
                if (!(channelEntry.getValue() instanceof Iterable<?> connectionList)) continue;
                for (Object connection : connectionList) {
                    total++;
                    // Tries the record-style accessor first, then the getter. If neither returns a
                    // number, NoSuchMethodException ends the capture for both backends.
                    long targetLong = longCallAny(connection, "position", "getPosition");
                    int direction = intCallAny(connection, "direction", "getDirection");
                    String sinkChannel = "";
                    if (dbs) {
                        Object candidate = tryInvoke(connection, "sinkChannel");
                        // Only DBS connections carry a sink channel. It stays empty otherwise and
                        // is then left out of the compound.
                        if (candidate != null) sinkChannel = String.valueOf(candidate);
                    }
                    Object targetBlock = blockPosOf(targetLong);
                    EndpointRef target = endpointRef(level, frames, min, max, normalizedOrigin, targetBlock);
                    // An endpoint is null when it lies in a sublevel that was not captured, or
                    // outside every ship frame and outside the selection.
                    if (source == null || target == null) {
                        skipped++;
                        continue;
                    }
                    // Example: a static source at [1, 0, 2] wired to local [0, 3, 0] of ship U,
                    // direction 4, channel "a", with no sink channel, gives "static:[1, 0,
                    // 2]:U:[0, 3, 0]:4:a:".
                    String key = source.identity() + ':' + Arrays.toString(source.local) + ':' + target.identity() + ':' + Arrays.toString(target.local) + ':' + direction + ':' + channelId + ':' + sinkChannel;
                    if (!seen.add(key)) continue;
                    Object data = newCompoundTag();
                    if (source.isStatic) invoke(data, "putBoolean", SOURCE_STATIC, true);
                    else invoke(data, "putUUID", SOURCE_UUID, source.frame.uuid);
                    invoke(data, "putIntArray", SOURCE_LOCAL, source.local);
                    if (target.isStatic) invoke(data, "putBoolean", SINK_STATIC, true);
                    else invoke(data, "putUUID", SINK_UUID, target.frame.uuid);
                    invoke(data, "putIntArray", SINK_LOCAL, target.local);
                    // Stored as a byte; restore turns it back into a direction with
                    // from3DDataValue.
                    invoke(data, "putByte", DIRECTION, (byte) direction);
                    invoke(data, "putString", CHANNEL, channelId);
                    if (!sinkChannel.isEmpty()) invoke(data, "putString", SINK_CHANNEL, sinkChannel);
                    invoke(data, "putString", BACKEND, backendName);
                    invoke(connections, "add", data);
                    count++;
                }
            }
        }
        if (dbs) {
            // Diagnostic summary of the DBS capture.
            logInfo("[Sable Schematics] DBS capture probe: server network sources=" + network.size() + ", links=" + total + ", captured=" + count + ", skipped=" + skipped + ", capturedShips=" + frames.size() + ".");
        }
        // Warns only when the network had links and none of them mapped; partial skips are logged
        // at info level.
        if (count == 0 && skipped > 0) logWarn("[Sable Schematics] " + backendName.toUpperCase(Locale.ROOT) + " network had cable link(s), but none mapped into the selected schematic; skipped " + skipped + " link(s).");
        else if (skipped > 0) logInfo("[Sable Schematics] " + backendName.toUpperCase(Locale.ROOT) + " capture skipped " + skipped + " link(s) outside the selected schematic.");
        return new int[]{count, skipped, total};
    }

    /**
     * Scans the template of each saved ship and the static direct build for swivel bearings. It
     * records the links it can resolve against the live frames and removes link keys from those
     * block entities. Ships without a source_uuid or template are not scanned, so their bearing
     * NBT keeps its original keys.
     */
    private static void captureAndSanitizeSimulatedBearings(Object saved, List<Frame> liveFrames) throws Exception {
        Object bearings = newListTag();
        int count = 0;
        Object ships = invoke(saved, "getList", "ships", 10);
        int shipCount = number(invoke(ships, "size"));
        for (int index = 0; index < shipCount; index++) {
            Object shipObject = invoke(ships, "getCompound", index);
            if (!hasUuid(shipObject, "source_uuid") || !containsCompound(shipObject, "template")) continue;
            UUID shipUuid = (UUID) invoke(shipObject, "getUUID", "source_uuid");
            // Bearings in a ship are stored under that ship's source UUID, which restore later
            // maps to the pasted sublevel.
            count += captureBearingLinksFromTemplate(invoke(shipObject, "getCompound", "template"), shipUuid, false, liveFrames, bearings);
        }
        // Bearings in the stationary build get no ship UUID and are flagged static instead.
        if (containsCompound(saved, "sable_direct_static_build_v1")) count += captureBearingLinksFromTemplate(invoke(saved, "getCompound", "sable_direct_static_build_v1"), null, true, liveFrames, bearings);
        // The bearing sidecar is written only when at least one link resolved; the stripping has
        // already happened regardless.
        if (count > 0) {
            Object payload = newCompoundTag();
            invoke(payload, "put", "links", bearings);
            invoke(saved, "put", BEARING_SIDECAR, payload);
            logInfo("[Sable Schematics] Captured and sanitized " + count + " Simulated swivel bearing link(s).");
        }
    }

    /**
     * Appends one link compound per resolvable swivel bearing in templateTag's block list and
     * returns how many were appended. The bearing, its attached sublevel UUID and its plate
     * position must all be present. The plate is looked up first inside the attached frame, then
     * in any live frame.
     */
    private static int captureBearingLinksFromTemplate(Object templateTag, UUID shipUuid, boolean statik, List<Frame> liveFrames, Object bearings) throws Exception {
        int added = 0;
        Object blocks = invoke(templateTag, "getList", "blocks", 10);
        int blockCount = number(invoke(blocks, "size"));
        for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
            Object stateEntry = invoke(blocks, "getCompound", blockIndex);
            if (!containsCompound(stateEntry, "nbt")) continue;
            Object blockEntity = invoke(stateEntry, "getCompound", "nbt");
            String blockId = String.valueOf(invoke(blockEntity, "getString", "id"));
            if ("simulated:swivel_bearing".equals(blockId)) {
                // The bearing's position inside the template block list, read from its "pos" int
                // list; not a world position.
                int[] posValues = readBlockListPos(stateEntry);
                Object plateValue = readNbtBlockPos(blockEntity, "SwivelPlate");
                if (posValues != null && hasUuid(blockEntity, "SubLevelID") && plateValue != null) {
                    UUID attached = (UUID) invoke(blockEntity, "getUUID", "SubLevelID");
                    Frame attachedFrame = frameByUuid(liveFrames, attached);
                    // frameRef returns null when the plate lies outside the attached frame's
                    // bounds, which triggers the search over every frame below.
                    FrameRef ref = attachedFrame != null ? frameRef(attachedFrame, plateValue) : null;
                    // findFrame takes the first frame in list order whose inclusive bounds contain
                    // the plate.
                    if (ref == null) ref = findFrame(liveFrames, plateValue);
                    if (ref != null) {
                        Object link = newCompoundTag();
                        if (statik) invoke(link, "putBoolean", BEARING_STATIC, true);
                        else invoke(link, "putUUID", BEARING_UUID, shipUuid);
                        // Kept exactly as read from the template, so restore adds it to the pasted
                        // ship's base the same way as a plot offset.
                        invoke(link, "putIntArray", BEARING_LOCAL, posValues);
                        invoke(link, "putUUID", PLATE_UUID, ref.frame.uuid);
                        invoke(link, "putIntArray", PLATE_LOCAL, ref.local);
                        // The original attached sublevel UUID; restore looks it up in byUuid to
                        // find the pasted replacement.
                        invoke(link, "putUUID", ATTACHED_UUID, attached);
                        invoke(bearings, "add", link);
                        added++;
                    }
                }
                // Drop the source sublevel and plate links; they are reattached after paste.
                tryInvoke(blockEntity, "remove", "SubLevelID");
                tryInvoke(blockEntity, "remove", "SwivelPlate");
            } else if ("simulated:swivel_bearing_link_block".equals(blockId)) {
                // Drop parent links that point into the source sublevels.
                tryInvoke(blockEntity, "remove", "ParentPos");
                tryInvoke(blockEntity, "remove", "parent");
                tryInvoke(blockEntity, "remove", "ParentSubLevelId");
            }
        }
        // Counts recorded links only, not the bearing or link blocks that were stripped.
        return added;
    }

    /**
     * Starts a restore for saved on the calling thread. It may change saved in place: DBW ids are
     * renamed when only DBS is present, and the legacy DBW cable entry is taken out of the global
     * data. It installs a context only when there is something to restore.
     */
    public static void beginRestore(Object level, Object saved) {
        // Clears any context left by an earlier restore that never reached finishRestore.
        RESTORE.remove();
        try {
            boolean dbw = modOrClass("drivebywire", "edn.stratodonut.drivebywire.wire.WireNetworkManager");
            boolean dbs = modOrClass("drivebysable", "edn.lakeopossmc.drivebysable.cable.CableNetworkManager");
            // Same renaming as capture, so the templates paste as DBS blocks before any links are
            // replayed.
            if (dbs && !dbw) rewriteMaster(saved, true);
            logInfo("[Sable Schematics] DBW/DBS restore probe: dbw=" + dbw + ", dbs=" + dbs + ", legacyPhotomancy=" + hasPhotomancyDbwData(saved) + ", directSidecar=" + containsCompound(saved, SIDECAR) + ".");
            Object photomancyConnections = null;
            // Legacy DBW links are claimed here only when DBS is the sole backend.
            if (dbs && !dbw && hasPhotomancyDbwData(saved)) {
                Object global = invoke(saved, "getCompound", PHOTOMANCY_GLOBAL);
                Object data = invoke(global, "getCompound", PHOTOMANCY_DBW_EVENT);
                Object rawConnections = invoke(data, "getList", CONNECTIONS, 10);
                Object copy = tryInvoke(rawConnections, "copy");
                // If copy is unavailable, the original list object is kept; it still holds its
                // entries after the compound drops the key on the next line.
                photomancyConnections = copy != null ? copy : rawConnections;
                tryInvoke(global, "remove", PHOTOMANCY_DBW_EVENT);
                int photomancyCount = number(tryInvoke(photomancyConnections, "size"));
                logInfo("[Sable Schematics] Claimed " + photomancyCount + " legacy DBW Photomancy cable link(s) for direct DBS migration.");
            }
            // With no sidecar and no legacy data, no context is set, so the later register and
            // finish calls do nothing.
            if (!containsCompound(saved, SIDECAR) && !containsCompound(saved, BEARING_SIDECAR) && photomancyConnections == null && !hasPhotomancyDbwData(saved) && !hasPhotomancyBearingData(saved)) return;
            RestoreContext ctx = new RestoreContext(level, saved, dbw, dbs);
            ctx.legacyPhotomancyConnections = photomancyConnections;
            RESTORE.set(ctx);
        } catch (Throwable throwable) {
            logWarn("[Sable Schematics] DBW/DBS restore setup failed: " + rootMessage(throwable));
            RESTORE.remove();
        }
    }

    /**
     * Records where a pasted ship landed. The world-space minimum of its new plot becomes the base
     * that stored local offsets are added to. The target is stored under the template's source
     * UUID and under a blueprint or fallback id, then the ship's velocity is cancelled.
     */
    public static void registerAssembled(Object level, Object shipTemplate, Object subLevel) {
        RestoreContext ctx = RESTORE.get();
        if (ctx == null || shipTemplate == null || subLevel == null) return;
        try {
            Object plot = invoke(subLevel, "getPlot");
            // Refreshes the bounding box before reading it; a failure here is ignored.
            tryInvoke(plot, "updateBoundingBox");
            Object bounds = invoke(plot, "getBoundingBox");
            // A ship with no bounding box is not registered, so any link that points into it fails
            // to map later.
            if (bounds == null) return;
            int[] base = new int[]{intCall(bounds, "minX"), intCall(bounds, "minY"), intCall(bounds, "minZ")};
            int[] directOffset = intArray(shipTemplate, "direct_plot_min_offset");
            // Example: plot centre (100, 64, -20) with offset [-3, 0, -3] gives a base of (97, 64,
            // -23) in place of the bounding-box minimum.
            if (directOffset.length >= 3) {
                // Direct placements store the plot minimum relative to the plot center.
                Object center = invoke(plot, "getCenterBlock");
                base = new int[]{
                    coord(center, "getX") + directOffset[0],
                    coord(center, "getY") + directOffset[1],
                    coord(center, "getZ") + directOffset[2]
                };
            }
            UUID fresh = (UUID) invoke(subLevel, "getUniqueId");
            Target target = new Target(base, fresh, subLevel);
            logInfo("[Sable Schematics] Cable target mapped: fresh=" + fresh + ", base=" + Arrays.toString(base) + ", directOrigin=" + (directOffset.length >= 3) + ".");
            // Without source_uuid in the template, the ship can be reached only through its
            // blueprint or fallback id.
            if (hasUuid(shipTemplate, SOURCE_UUID)) ctx.byUuid.put((UUID) invoke(shipTemplate, "getUUID", SOURCE_UUID), target);
            // Ships without a Photomancy blueprint id get sequential fallback ids.
            int frameId = ctx.nextFallbackId++;
            // The fallback counter moves on every call, even when a blueprint id replaces it, so a
            // ship without an id gets its registration index: the third ship registered gets 2. A
            // repeated id replaces the earlier entry in the map.
            if (containsInt(shipTemplate, "photomancy_blueprint_id")) frameId = number(invoke(shipTemplate, "getInt", "photomancy_blueprint_id"));
            ctx.byBlueprintId.put(frameId, target);
            // Cancel any velocity the pasted sublevel has picked up.
            zeroSubLevelVelocity(level, subLevel);
        } catch (Throwable throwable) {
            logWarn("[Sable Schematics] Could not register restored sublevel for cable/bearing remap: " + rootMessage(throwable));
        }
    }

    /**
     * Cancels motion by reading the current linear and angular velocity into fresh vectors,
     * negating both, and adding them back, which sums to zero. Any failure is only logged; the
     * ship stays registered.
     */
    private static void zeroSubLevelVelocity(Object level, Object subLevel) {
        try {
            Class<?> physicsClass = Class.forName("dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem");
            Object physics = invokeStatic(physicsClass, "get", level);
            // With no physics system or no handle for this sublevel, the velocity is left
            // unchanged.
            if (physics == null) return;
            Object handle = invoke(physics, "getPhysicsHandle", subLevel);
            if (handle == null) return;
            Class<?> vectorClass = Class.forName("org.joml.Vector3d");
            Object linear = vectorClass.getDeclaredConstructor().newInstance();
            Object angular = vectorClass.getDeclaredConstructor().newInstance();
            invoke(handle, "getLinearVelocity", linear);
            invoke(handle, "getAngularVelocity", angular);
            invoke(linear, "negate");
            invoke(angular, "negate");
            invoke(handle, "addLinearAndAngularVelocity", linear, angular);
            tryInvoke(subLevel, "updateLastPose");
        } catch (Throwable throwable) {
            logWarn("[Sable Schematics] Could not zero restored sublevel velocity: " + rootMessage(throwable));
        }
    }

    /**
     * Stores the anchor and placement settings of the stationary structure, read from the
     * schematic item master. mapStatic needs both. If this call is skipped or fails, every static
     * endpoint and static bearing fails to map.
     */
    public static void registerStaticPlacement(Object level, Object master, Object info) {
        RestoreContext ctx = RESTORE.get();
        if (ctx == null || master == null) return;
        try {
            Object anchorKey = Class.forName("com.simibubi.create.AllDataComponents").getField("SCHEMATIC_ANCHOR").get(null);
            Object zero = Class.forName("net.minecraft.core.BlockPos").getField("ZERO").get(null);
            // With no anchor component on the item, the anchor is the zero block position.
            Object anchor = invoke(master, "getOrDefault", anchorKey, zero);
            Class<?> itemClass = Class.forName("com.simibubi.create.content.schematics.SchematicItem");
            // Read the placement transform from the schematic item's components.
            Object settings = invokeStatic(itemClass, "getSettings", master, false);
            ctx.staticAnchor = anchor;
            ctx.staticSettings = settings;
        } catch (Throwable throwable) {
            logWarn("[Sable Schematics] Could not register stationary structure transform for cable remap: " + rootMessage(throwable));
        }
    }

    /**
     * Replays the direct sidecar links, then the legacy DBW links, then both kinds of bearing
     * links, and syncs cable state to players when any cable is present. The finally block clears
     * the context even when a step throws.
     */
    public static void finishRestore(Object level) {
        RestoreContext ctx = RESTORE.get();
        if (ctx == null) return;
        int restored = 0;
        int existing = 0;
        int failed = 0;
        int skipped = 0;
        try {
            if (containsCompound(ctx.master, SIDECAR)) {
                Object payload = invoke(ctx.master, "getCompound", SIDECAR);
                Object list = invoke(payload, "getList", CONNECTIONS, 10);
                int count = number(invoke(list, "size"));
                for (int index = 0; index < count; index++) {
                    Object data = invoke(list, "getCompound", index);
                    // getBoolean yields false when the flag is absent, so such an endpoint is
                    // treated as belonging to a ship.
                    boolean sourceStatic = getBoolean(data, SOURCE_STATIC);
                    boolean sinkStatic = getBoolean(data, SINK_STATIC);
                    // Null when absent; mapShip then returns null and the link is counted as
                    // failed.
                    UUID sourceUuid = hasUuid(data, SOURCE_UUID) ? (UUID) invoke(data, "getUUID", SOURCE_UUID) : null;
                    UUID sinkUuid = hasUuid(data, SINK_UUID) ? (UUID) invoke(data, "getUUID", SINK_UUID) : null;
                    RestoreResult result = restoreOne(ctx,
                        sourceStatic, sourceUuid, (int[]) invoke(data, "getIntArray", SOURCE_LOCAL),
                        sinkStatic, sinkUuid, (int[]) invoke(data, "getIntArray", SINK_LOCAL),
                        number(invoke(data, "getByte", DIRECTION)),
                        String.valueOf(invoke(data, "getString", CHANNEL)),
                        containsString(data, SINK_CHANNEL) ? String.valueOf(invoke(data, "getString", SINK_CHANNEL)) : "",
                        containsString(data, BACKEND) ? String.valueOf(invoke(data, "getString", BACKEND)) : "");
                    restored += result.restored;
                    existing += result.existing;
                    failed += result.failed;
                }
            }
            Object photomancy = ctx.legacyPhotomancyConnections;
            // When beginRestore did not claim the legacy list (DBW installed, for example), it is
            // read straight from the saved tag.
            if (photomancy == null && hasPhotomancyDbwData(ctx.master)) {
                Object global = invoke(ctx.master, "getCompound", PHOTOMANCY_GLOBAL);
                Object data = invoke(global, "getCompound", PHOTOMANCY_DBW_EVENT);
                photomancy = invoke(data, "getList", CONNECTIONS, 10);
            }
            if (photomancy != null) {
                int count = number(invoke(photomancy, "size"));
                for (int index = 0; index < count; index++) {
                    Object data = invoke(photomancy, "getCompound", index);
                    Ref sourceRef = readPhotomancyRef(data, "source_ref");
                    Ref sinkRef = readPhotomancyRef(data, "sink_ref");
                    // A reference without a frame id or local position counts as one failure.
                    if (sourceRef == null || sinkRef == null) {
                        failed++;
                        continue;
                    }
                    // Legacy references point at ships by blueprint id, never by UUID.
                    Target sourceTarget = ctx.byBlueprintId.get(sourceRef.frameId);
                    Target sinkTarget = ctx.byBlueprintId.get(sinkRef.frameId);
                    if (sourceTarget == null || sinkTarget == null) {
                        logWarn("[Sable Schematics] Legacy DBW cable frame could not map to pasted target: sourceFrame=" + sourceRef.frameId + ", sourceMapped=" + (sourceTarget != null) + ", sinkFrame=" + sinkRef.frameId + ", sinkMapped=" + (sinkTarget != null) + ".");
                        failed++;
                        continue;
                    }
                    // Legacy links carry no sink channel and are replayed as "dbw";
                    // createConnection still sends them through DBS when DBW is absent.
                    RestoreResult result = createConnection(ctx, pos(sourceTarget.min, sourceRef.local), pos(sinkTarget.min, sinkRef.local),
                        number(invoke(data, "getByte", DIRECTION)), String.valueOf(invoke(data, "getString", CHANNEL)), "", "dbw");
                    restored += result.restored;
                    existing += result.existing;
                    failed += result.failed;
                }
            }
            // Bearing counts are logged but do not trigger the cable sync.
            int bearings = restoreSimulatedBearings(ctx) + restorePhotomancyBearings(ctx);
            // Links that already existed also trigger a sync, so clients receive the full network
            // state after every paste that touched cables.
            if (restored > 0 || existing > 0) broadcastCableSync(ctx);
            if (restored > 0 || existing > 0 || failed > 0 || bearings > 0) logInfo("[Sable Schematics] Cable restore: " + restored + " restored, " + existing + " existing, " + failed + " failed; swivel bearings reattached: " + bearings + ".");
        } catch (Throwable throwable) {
            logWarn("[Sable Schematics] DBW/DBS/bearing restore failed: " + rootMessage(throwable));
        } finally {
            RESTORE.remove();
        }
    }

    /**
     * Restores one sidecar link. Arrays shorter than 3 and unmappable endpoints count as failed.
     * Any exception is logged and counted as failed, so one bad entry never stops the loop in
     * finishRestore.
     */
    private static RestoreResult restoreOne(RestoreContext ctx,
        boolean sourceStatic, UUID sourceUuid, int[] sourceLocal,
        boolean sinkStatic, UUID sinkUuid, int[] sinkLocal,
        int direction, String channel, String sinkChannel, String savedBackend) {
        try {
            if (sourceLocal == null || sinkLocal == null || sourceLocal.length < 3 || sinkLocal.length < 3) {
                return RestoreResult.failed();
            }
            // Each endpoint is mapped on its own, so a link may join a ship to the stationary
            // structure.
            Object source = sourceStatic ? mapStatic(ctx, sourceLocal) : mapShip(ctx, sourceUuid, sourceLocal);
            Object sink = sinkStatic ? mapStatic(ctx, sinkLocal) : mapShip(ctx, sinkUuid, sinkLocal);
            if (source == null || sink == null) {
                logWarn("[Sable Schematics] Cable endpoint could not map to pasted target: backend=" + savedBackend + ", sourceUuid=" + sourceUuid + ", sourceLocal=" + Arrays.toString(sourceLocal) + ", sourceMapped=" + (source != null) + ", sinkUuid=" + sinkUuid + ", sinkLocal=" + Arrays.toString(sinkLocal) + ", sinkMapped=" + (sink != null) + ", channel=" + channel + ".");
                return RestoreResult.failed();
            }
            return createConnection(ctx, source, sink, direction, channel, sinkChannel, savedBackend);
        } catch (Throwable throwable) {
            logWarn("[Sable Schematics] Cable endpoint restore threw before completion: backend=" + savedBackend + ", sourceUuid=" + sourceUuid + ", sourceLocal=" + Arrays.toString(sourceLocal) + ", sinkUuid=" + sinkUuid + ", sinkLocal=" + Arrays.toString(sinkLocal) + ", direction=" + direction + ", channel=" + channel + ", sinkChannel=" + sinkChannel + ": " + rootMessage(throwable));
            return RestoreResult.failed();
        }
    }

    /**
     * Adds the local offset to the base of the pasted ship registered under the saved UUID.
     * Example: base [97, 64, -23] and local [2, 1, 0] give (99, 65, -23). Returns null for a null
     * or unregistered UUID.
     */
    private static Object mapShip(RestoreContext ctx, UUID sourceUuid, int[] local) throws Exception {
        Target target = sourceUuid == null ? null : ctx.byUuid.get(sourceUuid);
        return target == null ? null : pos(target.min, local);
    }

    /**
     * Turns a selection-relative offset into a world position: the placement settings transform it
     * through StructureTemplate.calculateRelativePosition, and the result is offset by the anchor.
     * Returns null when registerStaticPlacement did not store both values.
     */
    private static Object mapStatic(RestoreContext ctx, int[] local) throws Exception {
        if (ctx.staticAnchor == null || ctx.staticSettings == null) return null;
        Object localPos = blockPos(local[0], local[1], local[2]);
        Class<?> templateClass = Class.forName("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate");
        Object transformed = invokeStatic(templateClass, "calculateRelativePosition", ctx.staticSettings, localPos);
        return invoke(ctx.staticAnchor, "offset", transformed);
    }

    /**
     * Creates one link at two world positions and reports it as restored, already existing or
     * failed. Route: the saved backend if its mod is present, otherwise DBW when only DBW is
     * present, otherwise DBS when present, otherwise failure. Example: saved "dbw" with only DBS
     * installed goes to "dbs".
     */
    private static RestoreResult createConnection(RestoreContext ctx, Object source, Object sink, int direction, String channel, String sinkChannel, String savedBackend) throws Exception {
        String route;
        if ("dbs".equals(savedBackend) && ctx.dbs) route = "dbs";
        else if ("dbw".equals(savedBackend) && ctx.dbw) route = "dbw";
        else if (ctx.dbw && !ctx.dbs) route = "dbw";
        else if (ctx.dbs) route = "dbs";
        else if (ctx.dbw) route = "dbw";
        else return RestoreResult.failed();

        Class<?> managerClass = loadClass(route.equals("dbs")
            ? "edn.lakeopossmc.drivebysable.cable.CableNetworkManager"
            : "edn.stratodonut.drivebywire.wire.WireNetworkManager");
        // The Direction form is needed only by hasConnection and by the DBW createConnection; the
        // DBS merge takes the raw byte.
        Object direction3d = invokeStatic(loadClass("net.minecraft.core.Direction"), "from3DDataValue", direction);
        if (route.equals("dbs")) {
            // Channel ids from DBW typewriters are renamed to DBS ids before import.
            String dbsChannel = translateLegacyChannel(channel);
            // Import the link through DBS's saved-data connection format.
            Object savedData = newCompoundTag();
            Object savedConnections = newListTag();
            // A single-connection compound with both positions packed as longs, in the shape
            // mergeSavedConnections reads from its "Connections" list.
            Object compact = newCompoundTag();
            long sourceLong = blockPosLong(source);
            long sinkLong = blockPosLong(sink);
            invoke(compact, "putLong", "Source", sourceLong);
            invoke(compact, "putLong", "Sink", sinkLong);
            invoke(compact, "putByte", "Direction", (byte) direction);
            invoke(compact, "putString", "Channel", dbsChannel);
            if (sinkChannel != null && !sinkChannel.isEmpty()) invoke(compact, "putString", "SinkChannel", sinkChannel);
            invoke(savedConnections, "add", compact);
            invoke(savedData, "put", "Connections", savedConnections);
            Object manager = invokeStatic(managerClass, "get", ctx.level);
            Object mergedValue;
            try {
                // The first argument is passed as null. The return value is read as a count of
                // connections merged.
                mergedValue = invoke(manager, "mergeSavedConnections", null, savedData);
            } catch (Throwable throwable) {
                logWarn("[Sable Schematics] DBS mergeSavedConnections threw: source=" + source
                    + ", sink=" + sink + ", direction=" + direction + ", channel=" + dbsChannel
                    + ", sinkChannel=" + sinkChannel + ": " + rootMessage(throwable));
                // Rethrown so restoreOne counts the link as failed and logs its endpoints.
                throw throwable;
            }
            // A result that is not a number counts as 0 merged.
            int merged = number(mergedValue);
            if (merged > 0) {
                logInfo("[Sable Schematics] DBS saved-network import merged " + merged
                    + " connection(s): " + source + " -> " + sink + " channel=" + dbsChannel
                    + (sinkChannel != null && !sinkChannel.isEmpty() ? " sinkChannel=" + sinkChannel : "") + ".");
                return RestoreResult.restored();
            }
            // A zero merge may mean the connection already exists; check before reporting a failure.
            try {
                // The overload with a sink channel is used only when one was captured, matching
                // how the link was saved.
                Object exists = sinkChannel != null && !sinkChannel.isEmpty()
                    ? invokeStatic(managerClass, "hasConnection", ctx.level, source, sink, direction3d, dbsChannel, sinkChannel)
                    : invokeStatic(managerClass, "hasConnection", ctx.level, source, sink, direction3d, dbsChannel);
                if (Boolean.TRUE.equals(exists)) return RestoreResult.existing();
            } catch (Throwable throwable) {
                // A failed duplicate check falls through to reporting the link as failed.
                logWarn("[Sable Schematics] DBS duplicate-check failed after zero merge: " + rootMessage(throwable));
            }
            logWarn("[Sable Schematics] DBS saved-network merge returned 0: source=" + source
                + ", sink=" + sink + ", direction=" + direction + ", channel=" + dbsChannel
                + ", sinkChannel=" + sinkChannel + ".");
            return RestoreResult.failed();
        }
        // Pass the sink channel only when one was captured.
        boolean useSinkChannel = sinkChannel != null && !sinkChannel.isEmpty();
        // On the DBW route, an existing connection is reported as existing and is not created a
        // second time.
        Object exists = useSinkChannel
            ? invokeStatic(managerClass, "hasConnection", ctx.level, source, sink, direction3d, channel, sinkChannel)
            : invokeStatic(managerClass, "hasConnection", ctx.level, source, sink, direction3d, channel);
        if (Boolean.TRUE.equals(exists)) return RestoreResult.existing();
        Object result = useSinkChannel
            ? invokeStatic(managerClass, "createConnection", ctx.level, source, sink, direction3d, channel, sinkChannel)
            : invokeStatic(managerClass, "createConnection", ctx.level, source, sink, direction3d, channel);
        // isSuccess is read reflectively; a missing method, a null result or false all count as
        // failure.
        Object success = tryInvoke(result, "isSuccess");
        if (!Boolean.TRUE.equals(success)) {
            Object description = tryInvoke(result, "getDescription");
            logWarn("[Sable Schematics] DBW connection restore rejected source=" + source
                + ", sink=" + sink + ", direction=" + direction + ", channel=" + channel + ": " + description);
        }
        return Boolean.TRUE.equals(success) ? RestoreResult.restored() : RestoreResult.failed();
    }

    /**
     * Packs a block position into a long: x in the top 26 bits, z in the middle 26, y in the low
     * 12, with negative values kept as two's complement in their field. Example: (1, 2, 3) gives
     * (1 << 38) | (3 << 12) | 2 = 274877919234.
     */
    private static long blockPosLong(Object pos) throws Exception {
        long x = coord(pos, "getX") & 0x3ffffffL;
        long y = coord(pos, "getY") & 0xfffL;
        long z = coord(pos, "getZ") & 0x3ffffffL;
        return (x << 38) | (z << 12) | y;
    }

    /**
     * Reattaches each bearing link from the direct sidecar. Each link needs an attached UUID, and
     * its bearing, plate and attached ship must all map. Links that fail are skipped silently
     * rather than counted. Returns the number reattached.
     */
    private static int restoreSimulatedBearings(RestoreContext ctx) throws Exception {
        if (!containsCompound(ctx.master, BEARING_SIDECAR)) return 0;
        Object payload = invoke(ctx.master, "getCompound", BEARING_SIDECAR);
        Object links = invoke(payload, "getList", "links", 10);
        int restored = 0;
        int count = number(invoke(links, "size"));
        for (int index = 0; index < count; index++) {
            Object link = invoke(links, "getCompound", index);
            if (!hasUuid(link, ATTACHED_UUID)) continue;
            boolean bearingStatic = getBoolean(link, BEARING_STATIC);
            // An absent flag reads as false, so such a plate is mapped through PLATE_UUID.
            boolean plateStatic = getBoolean(link, PLATE_STATIC);
            int[] bearingLocal = (int[]) invoke(link, "getIntArray", BEARING_LOCAL);
            int[] plateLocal = (int[]) invoke(link, "getIntArray", PLATE_LOCAL);
            Object bearing = bearingStatic ? mapStatic(ctx, bearingLocal) : mapShip(ctx, hasUuid(link, BEARING_UUID) ? (UUID) invoke(link, "getUUID", BEARING_UUID) : null, bearingLocal);
            Object plate = plateStatic ? mapStatic(ctx, plateLocal) : mapShip(ctx, hasUuid(link, PLATE_UUID) ? (UUID) invoke(link, "getUUID", PLATE_UUID) : null, plateLocal);
            // The attached ship is found by its saved UUID, so the bearing ends up linked to the
            // fresh sublevel that replaced it.
            Target attachedTarget = ctx.byUuid.get(invoke(link, "getUUID", ATTACHED_UUID));
            if (bearing == null || plate == null || attachedTarget == null) continue;
            if (reattachBearing(ctx, bearing, plate, attachedTarget)) restored++;
        }
        return restored;
    }

    /**
     * Same reattachment for legacy bearing data. Here the bearing and plate are found by blueprint
     * id, and the attached sublevel by UUID.
     */
    private static int restorePhotomancyBearings(RestoreContext ctx) throws Exception {
        if (!hasPhotomancyBearingData(ctx.master)) return 0;
        Object global = invoke(ctx.master, "getCompound", PHOTOMANCY_GLOBAL);
        Object data = invoke(global, "getCompound", PHOTOMANCY_BEARING_EVENT);
        Object links = invoke(data, "getList", "links", 10);
        int restored = 0;
        int count = number(invoke(links, "size"));
        for (int index = 0; index < count; index++) {
            Object link = invoke(links, "getCompound", index);
            Ref bearingRef = readPhotomancyRef(link, "bearing_ref");
            Ref plateRef = readPhotomancyRef(link, "plate_ref");
            if (bearingRef == null || plateRef == null || !hasUuid(link, "attached_sub_level_uuid")) continue;
            Target bearingTarget = ctx.byBlueprintId.get(bearingRef.frameId);
            Target plateTarget = ctx.byBlueprintId.get(plateRef.frameId);
            Target attachedTarget = ctx.byUuid.get(invoke(link, "getUUID", "attached_sub_level_uuid"));
            if (bearingTarget == null || plateTarget == null || attachedTarget == null) continue;
            if (reattachBearing(ctx, pos(bearingTarget.min, bearingRef.local), pos(plateTarget.min, plateRef.local), attachedTarget)) restored++;
        }
        return restored;
    }

    /**
     * Rewires a pasted bearing and plate. Both block entities must exist and their class names
     * must end with the expected suffixes. A failed required setter returns false. The optional
     * association, setChanged calls and constraint reattach are ignored when they fail.
     */
    private static boolean reattachBearing(RestoreContext ctx, Object bearingPos, Object platePos, Target attachedTarget) {
        try {
            Object bearing = invoke(ctx.level, "getBlockEntity", bearingPos);
            Object plate = invoke(ctx.level, "getBlockEntity", platePos);
            if (bearing == null || plate == null) return false;
            if (!bearing.getClass().getName().endsWith("SwivelBearingBlockEntity")) return false;
            if (!plate.getClass().getName().endsWith("SwivelBearingPlateBlockEntity")) return false;
            // Points the bearing at the fresh sublevel UUID, not the one saved in the template.
            invokeCompatible(bearing, "setSubLevelID", attachedTarget.freshUuid);
            invokeCompatible(bearing, "setPlatePos", platePos);
            invokeCompatible(plate, "setParent", bearing);
            tryInvoke(bearing, "associatePlateWithParent");
            tryInvoke(bearing, "setChanged");
            tryInvoke(plate, "setChanged");
            // Even when constraint reattachment throws, the link still counts as restored.
            try { invokeCompatible(bearing, "reattachConstraint", attachedTarget.subLevel, true); } catch (Throwable ignored) { }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Sends the full network sync packet of each installed backend to every player in the level.
     * Each missing packet class and each failed send is skipped on its own.
     */
    private static void broadcastCableSync(RestoreContext ctx) {
        try {
            Object players = invoke(ctx.level, "players");
            if (!(players instanceof Iterable<?> iterable)) return;
            List<Class<?>> packets = new ArrayList<>();
            if (ctx.dbs) { try { packets.add(loadClass("edn.lakeopossmc.drivebysable.network.CableNetworkFullSyncPacket")); } catch (Throwable ignored) { } }
            if (ctx.dbw) { try { packets.add(loadClass("edn.stratodonut.drivebywire.network.WireNetworkFullSyncPacket")); } catch (Throwable ignored) { } }
            for (Object player : iterable) {
                for (Class<?> packetClass : packets) {
                    try { invokeStatic(packetClass, "sendTo", player); } catch (Throwable ignored) { }
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Uses DBS's own legacy channel translation when it can be loaded. Otherwise only the home-key
     * channel is renamed and all other channels pass through unchanged. A null translation keeps
     * the original channel.
     */
    private static String translateLegacyChannel(String channel) {
        try {
            Object translated = invokeStatic(loadClass("edn.lakeopossmc.drivebysable.legacy.LegacyTypewriterCompat"), "translateChannel", channel);
            return translated == null ? channel : String.valueOf(translated);
        } catch (Throwable ignored) {
            return "drivebywiretypewriter.key.home".equals(channel) ? "keyHome" : channel;
        }
    }

    /**
     * True only when the legacy global compound contains the DBW cable entry; any reflective
     * failure counts as false.
     */
    private static boolean hasPhotomancyDbwData(Object saved) {
        try {
            if (!containsCompound(saved, PHOTOMANCY_GLOBAL)) return false;
            return containsCompound(invoke(saved, "getCompound", PHOTOMANCY_GLOBAL), PHOTOMANCY_DBW_EVENT);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same check for the legacy bearing entry.
     */
    private static boolean hasPhotomancyBearingData(Object saved) {
        try {
            if (!containsCompound(saved, PHOTOMANCY_GLOBAL)) return false;
            return containsCompound(invoke(saved, "getCompound", PHOTOMANCY_GLOBAL), PHOTOMANCY_BEARING_EVENT);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads a legacy endpoint: a compound with an int sub_level_id and a local_pos compound
     * holding x, y and z. Returns null when either key is missing or a read throws.
     */
    private static Ref readPhotomancyRef(Object parent, String key) {
        try {
            if (!containsCompound(parent, key)) return null;
            Object ref = invoke(parent, "getCompound", key);
            if (!containsInt(ref, "sub_level_id") || !containsCompound(ref, "local_pos")) return null;
            int frameId = number(invoke(ref, "getInt", "sub_level_id"));
            Object local = invoke(ref, "getCompound", "local_pos");
            return new Ref(frameId, new int[]{number(invoke(local, "getInt", "x")), number(invoke(local, "getInt", "y")), number(invoke(local, "getInt", "z"))});
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds one inclusive box per captured ship. The minimum is the record's plotMin when
     * present, otherwise the bounding-box minimum, and the box keeps the bounding box's size.
     * Example: plotMin (10, 0, 10) with box (12, 2, 12)-(20, 8, 15) gives (10, 0, 10)-(18, 6, 13).
     */
    private static List<Frame> framesFromShips(Object ships) throws Exception {
        List<Frame> result = new ArrayList<>();
        if (!(ships instanceof Iterable<?> iterable)) return result;
        for (Object record : iterable) {
            Object ship = invoke(record, "ship");
            Object plot = invoke(ship, "getPlot");
            tryInvoke(plot, "updateBoundingBox");
            Object bounds = invoke(plot, "getBoundingBox");
            // A ship without bounds gets no frame, so endpoints inside it cannot be captured.
            if (bounds == null) continue;
            UUID uuid = (UUID) invoke(ship, "getUniqueId");
            Object plotMin = tryInvoke(record, "plotMin");
            int minX = plotMin != null ? coord(plotMin, "getX") : intCall(bounds, "minX");
            int minY = plotMin != null ? coord(plotMin, "getY") : intCall(bounds, "minY");
            int minZ = plotMin != null ? coord(plotMin, "getZ") : intCall(bounds, "minZ");
            int width = intCall(bounds, "maxX") - intCall(bounds, "minX");
            int height = intCall(bounds, "maxY") - intCall(bounds, "minY");
            int depth = intCall(bounds, "maxZ") - intCall(bounds, "minZ");
            result.add(new Frame(uuid, minX, minY, minZ, minX + width, minY + height, minZ + depth));
        }
        return result;
    }

    /**
     * Linear search by UUID; returns null when no frame matches.
     */
    private static Frame frameByUuid(List<Frame> frames, UUID uuid) {
        for (Frame frame : frames) if (frame.uuid.equals(uuid)) return frame;
        return null;
    }

    /**
     * Returns the first frame in list order whose inclusive bounds contain pos, with pos as an
     * offset from that frame's minimum, or null.
     */
    private static FrameRef findFrame(List<Frame> frames, Object pos) throws Exception {
        int x = coord(pos, "getX");
        int y = coord(pos, "getY");
        int z = coord(pos, "getZ");
        for (Frame frame : frames) {
            if (x >= frame.minX && x <= frame.maxX && y >= frame.minY && y <= frame.maxY && z >= frame.minZ && z <= frame.maxZ) {
                return new FrameRef(frame, new int[]{x - frame.minX, y - frame.minY, z - frame.minZ});
            }
        }
        return null;
    }


    /**
     * Resolves a world position as a capture endpoint. First, the sublevel containing it is
     * checked; if that sublevel was not captured, the result is null with no further fallback.
     * Next come the ship frames, then the selection box, which yields a static offset. Example:
     * selection (0, 60, 0)-(10, 70, 10), pos (3, 62, 5), origin [1, 0, 1] gives static [4, 2, 6].
     */
    private static EndpointRef endpointRef(Object level, List<Frame> frames, Object min, Object max, int[] normalizedOrigin, Object pos) throws Exception {
        try {
            Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
            Object helper = sableClass.getField("HELPER").get(null);
            Object subLevel = invoke(helper, "getContaining", level, pos);
            if (subLevel != null) {
                Frame live = frameByUuid(frames, (UUID) invoke(subLevel, "getUniqueId"));
                if (live == null) return null;
                int x = coord(pos, "getX");
                int y = coord(pos, "getY");
                int z = coord(pos, "getZ");
                return new EndpointRef(live, new int[]{x - live.minX, y - live.minY, z - live.minZ}, false);
            }
        } catch (Throwable ignored) { }
        FrameRef inFrame = findFrame(frames, pos);
        if (inFrame != null) return new EndpointRef(inFrame.frame, inFrame.local, false);
        int x = coord(pos, "getX");
        int y = coord(pos, "getY");
        int z = coord(pos, "getZ");
        int minX = Math.min(coord(min, "getX"), coord(max, "getX"));
        int minY = Math.min(coord(min, "getY"), coord(max, "getY"));
        int minZ = Math.min(coord(min, "getZ"), coord(max, "getZ"));
        int maxX = Math.max(coord(min, "getX"), coord(max, "getX"));
        int maxY = Math.max(coord(min, "getY"), coord(max, "getY"));
        int maxZ = Math.max(coord(min, "getZ"), coord(max, "getZ"));
        if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
            int ox = normalizedOrigin.length > 0 ? normalizedOrigin[0] : 0;
            int oy = normalizedOrigin.length > 1 ? normalizedOrigin[1] : 0;
            int oz = normalizedOrigin.length > 2 ? normalizedOrigin[2] : 0;
            return new EndpointRef(null, new int[]{x - minX + ox, y - minY + oy, z - minZ + oz}, true);
        }
        return null;
    }

    /**
     * Reads a block position stored under key in any of three formats, tried in order: the form
     * NbtUtils.readBlockPos accepts, a packed long, or an int array of at least three values.
     * Returns null when none fits.
     */
    private static Object readNbtBlockPos(Object tag, String key) {
        try {
            Class<?> nbtUtils = Class.forName("net.minecraft.nbt.NbtUtils");
            Object optional = invokeStatic(nbtUtils, "readBlockPos", tag, key);
            if (optional instanceof Optional<?> value && value.isPresent()) return value.get();
        } catch (Throwable ignored) { }
        try {
            if (containsLong(tag, key)) return blockPosOf(((Number) invoke(tag, "getLong", key)).longValue());
        } catch (Throwable ignored) { }
        try {
            Object value = invoke(tag, "getIntArray", key);
            if (!(value instanceof int[] local) || local.length < 3) return null;
            return blockPos(local[0], local[1], local[2]);
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Same offset calculation as findFrame but limited to one frame; returns null when pos is
     * outside it or a read fails.
     */
    private static FrameRef frameRef(Frame frame, Object pos) {
        try {
            int x = coord(pos, "getX");
            int y = coord(pos, "getY");
            int z = coord(pos, "getZ");
            if (x < frame.minX || x > frame.maxX || y < frame.minY || y > frame.maxY || z < frame.minZ || z > frame.maxZ) return null;
            return new FrameRef(frame, new int[]{x - frame.minX, y - frame.minY, z - frame.minZ});
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns an empty array when the key is absent, holds something other than an int array, or
     * the read fails.
     */
    private static int[] intArray(Object tag, String key) {
        try {
            Object value = invoke(tag, "getIntArray", key);
            return value instanceof int[] local ? local : new int[0];
        } catch (Throwable ignored) {
            return new int[0];
        }
    }

    /**
     * Reads the "pos" int list of a template block entry; returns null when it has fewer than
     * three entries or the read fails.
     */
    private static int[] readBlockListPos(Object stateEntry) {
        try {
            Object list = invoke(stateEntry, "getList", "pos", 3);
            if (number(invoke(list, "size")) < 3) return null;
            return new int[]{number(invoke(list, "getInt", 0)), number(invoke(list, "getInt", 1)), number(invoke(list, "getInt", 2))};
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Renames DBW ids in the top-level "build" and "template" compounds and in each ship's
     * template. It does nothing when saved is null or rewrite is false. A failure while walking
     * ships is ignored.
     */
    private static void rewriteMaster(Object saved, boolean rewrite) throws Exception {
        if (saved == null || !rewrite) return;
        if (containsCompound(saved, "build")) rewriteTemplate(invoke(saved, "getCompound", "build"));
        if (containsCompound(saved, "template")) rewriteTemplate(invoke(saved, "getCompound", "template"));
        try {
            Object ships = invoke(saved, "getList", "ships", 10);
            int count = number(invoke(ships, "size"));
            for (int index = 0; index < count; index++) {
                Object ship = invoke(ships, "getCompound", index);
                if (containsCompound(ship, "template")) rewriteTemplate(invoke(ship, "getCompound", "template"));
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Renames ids in a single palette, in every list of a multi-palette template, and in
     * block-entity ids. Each part is wrapped separately, so a missing part never stops the others.
     */
    private static void rewriteTemplate(Object template) throws Exception {
        try { rewritePalette(invoke(template, "getList", "palette", 10)); } catch (Throwable ignored) { }
        // Multi-palette templates store a list of palette lists (tag type 9).
        try {
            Object palettes = invoke(template, "getList", "palettes", 9);
            int paletteCount = number(invoke(palettes, "size"));
            for (int index = 0; index < paletteCount; index++) {
                rewritePalette(invoke(palettes, "getList", index));
            }
        } catch (Throwable ignored) { }
        try {
            Object blocks = invoke(template, "getList", "blocks", 10);
            int count = number(invoke(blocks, "size"));
            for (int index = 0; index < count; index++) {
                Object block = invoke(blocks, "getCompound", index);
                if (!containsCompound(block, "nbt")) continue;
                Object nbt = invoke(block, "getCompound", "nbt");
                String oldId = String.valueOf(invoke(nbt, "getString", "id"));
                // Block-entity ids are renamed with the same table as block names.
                String newId = blockEntityReplacement(oldId);
                if (!newId.equals(oldId)) invoke(nbt, "putString", "id", newId);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Renames block state names in place and leaves unmatched entries untouched.
     */
    private static void rewritePalette(Object palette) throws Exception {
        int paletteCount = number(invoke(palette, "size"));
        for (int index = 0; index < paletteCount; index++) {
            Object blockState = invoke(palette, "getCompound", index);
            String oldName = String.valueOf(invoke(blockState, "getString", "Name"));
            String newName = blockReplacement(oldName);
            if (newName.equals(oldName)) continue;
            invoke(blockState, "putString", "Name", newName);
            // For the backup block only, the old Properties compound is removed, so none of its
            // properties are applied to the replacement.
            if ("drivebywire:backup_block".equals(oldName)) tryInvoke(blockState, "remove", "Properties");
        }
    }

    /**
     * Exact-match table from DBW block names to DBS names; any other name is returned unchanged.
     */
    private static String blockReplacement(String name) {
        return switch (name) {
            case "drivebywire:backup_block" -> "drivebysable:backup_drive";
            case "drivebywire:controller_hub" -> "drivebysable:cable_hub";
            case "drivebywire:tweaked_controller_hub" -> "drivebysable:advanced_cable_hub";
            case "drivebywiretypewriter:typewriter_hub" -> "drivebysable:cable_typewriter_hub";
            default -> name;
        };
    }

    private static String blockEntityReplacement(String name) {
        return blockReplacement(name);
    }

    /**
     * A backend counts as present if its mod is loaded or if its manager class can be loaded.
     */
    private static boolean modOrClass(String modId, String className) {
        return modLoaded(modId) || classPresent(className);
    }

    /**
     * Asks the loader's ModList; returns false on any failure, including when the loader classes
     * are unavailable.
     */
    private static boolean modLoaded(String modId) {
        try {
            Object modList = invokeStatic(loadClass("net.neoforged.fml.ModList"), "get");
            return Boolean.TRUE.equals(invoke(modList, "isLoaded", modId));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean classPresent(String className) {
        try { loadClass(className); return true; } catch (Throwable ignored) { return false; }
    }

    /**
     * Tries the context, own and system class loaders without running static initializers, then
     * plain Class.forName. The last failure becomes the cause of the thrown
     * ClassNotFoundException.
     */
    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader[] loaders = new ClassLoader[] {
            Thread.currentThread().getContextClassLoader(),
            DbwDbsCompat.class.getClassLoader(),
            ClassLoader.getSystemClassLoader()
        };
        for (ClassLoader loader : loaders) {
            if (loader == null) continue;
            try { return Class.forName(name, false, loader); }
            catch (Throwable throwable) { }
        }
        try { return Class.forName(name); }
        catch (Throwable throwable) {
            throw new ClassNotFoundException(name, throwable);
        }
    }

    /**
     * Writes to standard output and also forwards the message to the game logger when one is
     * available.
     */
    private static void logInfo(String message) {
        System.out.println(message);
        logViaMinecraft("info", message);
    }

    private static void logWarn(String message) {
        System.err.println(message);
        logViaMinecraft("warn", message);
    }

    private static void logViaMinecraft(String methodName, String message) {
        // Also log through Minecraft's logger when it is available.
        try {
            // The logger is looked up on every call; a failure only means the message reaches
            // standard output or standard error alone.
            Object logger = invokeStatic(loadClass("com.mojang.logging.LogUtils"), "getLogger");
            invoke(logger, methodName, message);
        } catch (Throwable ignored) { }
    }

    private static Object newCompoundTag() throws Exception { return Class.forName("net.minecraft.nbt.CompoundTag").getDeclaredConstructor().newInstance(); }
    private static Object newListTag() throws Exception { return Class.forName("net.minecraft.nbt.ListTag").getDeclaredConstructor().newInstance(); }
    private static Object blockPosOf(long value) throws Exception { return invokeStatic(Class.forName("net.minecraft.core.BlockPos"), "of", value); }
    private static Object blockPos(int x, int y, int z) throws Exception { return Class.forName("net.minecraft.core.BlockPos").getConstructor(int.class, int.class, int.class).newInstance(x, y, z); }
    /**
     * Adds a local offset to a base corner; both arrays must have at least three entries.
     */
    private static Object pos(int[] min, int[] local) throws Exception { return blockPos(min[0] + local[0], min[1] + local[1], min[2] + local[2]); }
    private static int coord(Object pos, String method) throws Exception { return number(invoke(pos, method)); }
    private static int intCall(Object box, String method) throws Exception { return number(invoke(box, method)); }

    /**
     * Returns the first accessor whose result is a number; missing methods and non-numeric results
     * move on to the next name. Throws when none works.
     */
    private static long longCallAny(Object owner, String... methods) throws Exception {
        for (String method : methods) {
            Object value = tryInvoke(owner, method);
            if (value instanceof Number number) return number.longValue();
        }
        throw new NoSuchMethodException(Arrays.toString(methods));
    }

    private static int intCallAny(Object owner, String... methods) throws Exception {
        for (String method : methods) {
            Object value = tryInvoke(owner, method);
            if (value instanceof Number number) return number.intValue();
        }
        throw new NoSuchMethodException(Arrays.toString(methods));
    }
    /**
     * Anything that is not a number, including null from a failed reflective read, becomes 0.
     */
    private static int number(Object value) { return value instanceof Number number ? number.intValue() : 0; }
    /**
     * Each contains helper asks whether key holds a tag of one type id and treats any non-true
     * answer as false.
     */
    private static boolean containsCompound(Object tag, String key) throws Exception { return Boolean.TRUE.equals(invoke(tag, "contains", key, 10)); }
    private static boolean containsInt(Object tag, String key) throws Exception { return Boolean.TRUE.equals(invoke(tag, "contains", key, 3)); }
    private static boolean containsLong(Object tag, String key) throws Exception { return Boolean.TRUE.equals(invoke(tag, "contains", key, 4)); }
    private static boolean containsString(Object tag, String key) throws Exception { return Boolean.TRUE.equals(invoke(tag, "contains", key, 8)); }

    /**
     * Returns false when the tag has no such flag or the reflective call fails.
     */
    private static boolean getBoolean(Object tag, String key) {
        try {
            return Boolean.TRUE.equals(invoke(tag, "getBoolean", key));
        } catch (Throwable ignored) {
            return false;
        }
    }
    private static boolean hasUuid(Object tag, String key) { try { return Boolean.TRUE.equals(invoke(tag, "hasUUID", key)); } catch (Throwable ignored) { return false; } }

    /**
     * Reads a field that may be private, searching from the runtime class up through its
     * superclasses; throws when no class declares it.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Looks the method up by name and argument compatibility and calls it with no receiver.
     */
    private static Object invokeStatic(Class<?> type, String name, Object... args) throws Exception {
        Method method = findCompatible(type, name, args);
        if (method == null) throw new NoSuchMethodException(type.getName() + '.' + name);
        return method.invoke(null, args);
    }

    /**
     * Throws NullPointerException carrying the method name when target is null, so a missing tag
     * or object shows up as a named failure. Exceptions from the called method arrive wrapped by
     * Method.invoke.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        if (target == null) throw new NullPointerException(name);
        Method method = findCompatible(target.getClass(), name, args);
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + '.' + name);
        return method.invoke(target, args);
    }

    /**
     * Turns every failure into null, so callers cannot tell a null return apart from a missing
     * method or a thrown exception.
     */
    private static Object tryInvoke(Object target, String name, Object... args) {
        try { return invoke(target, name, args); } catch (Throwable ignored) { return null; }
    }


    /**
     * Calls like invoke but drops the result.
     */
    private static void invokeCompatible(Object target, String name, Object... args) throws Exception {
        invoke(target, name, args);
    }

    /**
     * Returns the first method matching name and arguments. Declared methods, including private
     * ones, are searched up the superclass chain first. Then the public method list is searched,
     * which also covers interface default methods that the declared-method walk does not see.
     */
    private static Method findCompatible(Class<?> type, String name, Object... args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Method[] methods;
            try { methods = c.getDeclaredMethods(); }
            catch (LinkageError | SecurityException ignored) { continue; }
            for (Method method : methods) {
                if (matches(method, name, args)) {
                    try { method.setAccessible(true); } catch (Throwable ignored) { }
                    return method;
                }
            }
        }
        Method[] methods;
        try {
            methods = type.getMethods();
        } catch (LinkageError | SecurityException ignored) {
            return null;
        }
        for (Method method : methods) {
            if (matches(method, name, args)) return method;
        }
        return null;
    }

    /**
     * A method matches when its name and parameter count agree and every argument fits its
     * parameter type.
     */
    private static boolean matches(Method method, String name, Object[] args) {
        if (!method.getName().equals(name) || method.getParameterCount() != args.length) return false;
        Class<?>[] parameterTypes = method.getParameterTypes();
        for (int index = 0; index < parameterTypes.length; index++) {
            if (!compatible(parameterTypes[index], args[index])) return false;
        }
        return true;
    }

    /**
     * A null argument fits any reference parameter. A primitive parameter accepts only its own
     * wrapper, except that a byte parameter also accepts Integer. A reference parameter accepts
     * any assignable value.
     */
    private static boolean compatible(Class<?> type, Object value) {
        if (value == null) return !type.isPrimitive();
        Class<?> valueType = value.getClass();
        if (!type.isPrimitive()) return type.isAssignableFrom(valueType);
        return type == int.class && valueType == Integer.class
            || type == long.class && valueType == Long.class
            || type == byte.class && (valueType == Byte.class || valueType == Integer.class)
            || type == boolean.class && valueType == Boolean.class
            || type == float.class && valueType == Float.class
            || type == double.class && valueType == Double.class
            || type == short.class && valueType == Short.class
            || type == char.class && valueType == Character.class;
    }

    /**
     * Follows the cause chain to the deepest throwable, so reflective InvocationTargetException
     * wrappers are reported as their real cause. The self-cause check prevents an endless loop.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }

    /**
     * State for one restore, shared between beginRestore, the register calls and finishRestore on
     * one thread.
     */
    private static final class RestoreContext {
        final Object level;
        final Object master;
        final boolean dbw;
        final boolean dbs;
        /**
         * Keyed by the ship UUID saved at capture time; each value is the pasted replacement.
         */
        final Map<UUID, Target> byUuid = new HashMap<>();
        /**
         * Keyed by blueprint id, or by the fallback id counted from 0 when a template has none.
         */
        final Map<Integer, Target> byBlueprintId = new HashMap<>();
        int nextFallbackId;
        /**
         * Anchor and settings of the stationary structure; both stay null unless
         * registerStaticPlacement succeeded.
         */
        Object staticAnchor;
        Object staticSettings;
        /**
         * Legacy DBW links claimed by beginRestore; null when none were claimed.
         */
        Object legacyPhotomancyConnections;

        RestoreContext(Object level, Object master, boolean dbw, boolean dbs) {
            this.level = level;
            this.master = master;
            this.dbw = dbw;
            this.dbs = dbs;
        }
    }

    /**
     * A ship's box in block coordinates, with inclusive bounds on every axis.
     */
    private record Frame(UUID uuid, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) { }
    private record FrameRef(Frame frame, int[] local) { }
    /**
     * A legacy endpoint: blueprint frame id plus offset from that frame's base.
     */
    private record Ref(int frameId, int[] local) { }
    /**
     * frame is null for static endpoints; identity gives "static" or the ship UUID and is used in
     * the capture dedupe key.
     */
    private record EndpointRef(Frame frame, int[] local, boolean isStatic) { String identity() { return isStatic ? "static" : String.valueOf(frame.uuid); } }
    /**
     * Where a pasted ship landed: the base corner that local offsets are added to, its new UUID,
     * and the sublevel object used for constraint reattachment.
     */
    private static final class Target {
        final int[] min;
        final UUID freshUuid;
        final Object subLevel;
        Target(int[] min, UUID freshUuid, Object subLevel) { this.min = min; this.freshUuid = freshUuid; this.subLevel = subLevel; }
    }
    /**
     * Outcome of one link; each factory sets exactly one of the three counters to 1 so callers can
     * sum them.
     */
    private static final class RestoreResult {
        final int restored;
        final int existing;
        final int failed;
        RestoreResult(int restored, int existing, int failed) { this.restored = restored; this.existing = existing; this.failed = failed; }
        static RestoreResult restored() { return new RestoreResult(1, 0, 0); }
        static RestoreResult existing() { return new RestoreResult(0, 1, 0); }
        static RestoreResult failed() { return new RestoreResult(0, 0, 1); }
    }
}
