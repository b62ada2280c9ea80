/*
 * Saves ship placement data into schematic tags at capture time, then rebuilds those ships as new
 * physics sub-levels when the schematic is deployed, reaching every outside class only through
 * reflection. captureShipMetadata and captureStaticBuild write ship-relative values and a
 * static-block template into the tags. spawnAndRegister reads them back, places the static build,
 * allocates one new sub-level per ship, writes each ship's blocks into its new plot, rewrites
 * hydraulic head references from old ship identities and plot coordinates to new ones, then runs
 * physics recovery and the compat registrars. Per ship, the state lives in a Frame, and a
 * thread-local DirectContext passes the frames to afterMapperRestore. That method must run later
 * on the same thread and clears the context. Every outside call goes through call/callStatic,
 * which pick a method by its name and by the runtime types of the arguments.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DirectSubLevelSpawnBridge {
    /**
     * captureShipMetadata writes this into each ship tag. In spawnAndRegister, a ship whose value
     * reads below VERSION sends the whole schematic down the legacy merged-placement path.
     */
    private static final String VERSION_KEY = "sable_direct_spawn_version";
    /**
     * Compound key in the schematic tag that holds the anchor-shifted static template.
     * placeStaticBuild places it only when a compound is present under this key.
     */
    private static final String STATIC_KEY = "sable_direct_static_build_v1";
    private static final int VERSION = 1;
    /**
     * Passes data from spawnAndRegister to afterMapperRestore on one thread. It is set only after
     * a direct spawn finishes every step, and it is removed on failure, at the start of each spawn
     * and after the restore hook runs.
     */
    private static final ThreadLocal<DirectContext> ACTIVE = new ThreadLocal<>();

    private DirectSubLevelSpawnBridge() {}

    /**
     * Read-only result of one direct spawn. expected is the number of ship tags and recovered
     * counts physics recoveries that reported success. afterMapperRestore reads only frames and
     * bySource.
     */
    static final class DirectContext {
        final List<Frame> frames;
        final Map<UUID, Frame> bySource;
        final int expected;
        final int recovered;
        DirectContext(final List<Frame> frames, final Map<UUID, Frame> bySource, final int expected, final int recovered) {
            this.frames = frames; this.bySource = bySource; this.expected = expected; this.recovered = recovered;
        }
    }

    /**
     * Working state for one ship. The int arrays are x,y,z block coordinates: old* come from the
     * capture-time plot and new* from the freshly allocated plot. The plot min/max offsets are
     * stored relative to the plot centre, so the new bounds follow whatever centre the new plot
     * gets. orientation is x,y,z,w.
     */
    static final class Frame {
        Object shipTag; UUID sourceUuid; UUID freshUuid; Object subLevel; Object plot;
        int[] buildOffset, oldPlotMin, oldPlotCenter, newPlotMin, newPlotCenter, plotMinOffset, plotMaxOffset;
        double[] poseDelta, orientation, rotationPointOffset, scale;
    }

    /**
     * Reads none of its arguments. It only logs and always returns true.
     */
    public static boolean bypassWorldPlacement(final Object level, final Object stagedTag, final Object schematicPos, final Object enrichedSettings, final Object stripped, final Object sublevelTag, final int flags) {
        System.out.println("[Sable Schematics] Instant deploy bypassed flattened world staging; direct Sable spawn will follow");
        return true;
    }

    /**
     * Stores values relative to the ship so they still hold after it is moved. The position
     * becomes an offset from the floored world bounding-box minimum, and the rotation point and
     * plot bounds become offsets from the old plot centre. Orientation and scale are stored as
     * they are. Example: position x 105.3 with box minX 100.7 gives floor 100 and direct_pose_dx
     * 5.3. A failure is only logged, so keys written before it stay in the tag.
     */
    public static void captureShipMetadata(final Object tag, final Object ship, final Object min) {
        if (tag == null || ship == null || min == null) return;
        try {
            final Object pose = call(ship, "logicalPose"), position = call(pose, "position");
            final Object q = call(pose, "orientation"), rp = call(pose, "rotationPoint"), scale = call(pose, "scale");
            // The plot's bounding box is refreshed, on a best-effort basis, before its centre and
            // box are read.
            final Object plot = call(ship, "getPlot"); tryCall(plot, "updateBoundingBox");
            final int[] oldCenter = xyz(call(plot, "getCenterBlock")), oldMin = xyz(min);
            final Object box = call(plot, "getBoundingBox");
            final int[] plotMax = {intCall(box, "maxX"), intCall(box, "maxY"), intCall(box, "maxZ")};
            final Object worldBox = call(ship, "boundingBox");
            // Flooring turns the world-space box minimum into an integer block origin, and the
            // pose delta is measured from that origin.
            final int minX = floor(doubleCall(worldBox, "minX")), minY = floor(doubleCall(worldBox, "minY")), minZ = floor(doubleCall(worldBox, "minZ"));
            call(tag, "putInt", VERSION_KEY, VERSION);
            call(tag, "putIntArray", "direct_old_plot_min", oldMin); call(tag, "putIntArray", "direct_old_plot_center", oldCenter);
            call(tag, "putIntArray", "direct_plot_min_offset", sub3(oldMin, oldCenter));
            call(tag, "putIntArray", "direct_plot_max_offset", sub3(plotMax, oldCenter));
            putDouble(tag, "direct_pose_dx", doubleCall(position, "x") - minX);
            putDouble(tag, "direct_pose_dy", doubleCall(position, "y") - minY);
            putDouble(tag, "direct_pose_dz", doubleCall(position, "z") - minZ);
            putDouble(tag, "direct_qx", doubleCall(q, "x")); putDouble(tag, "direct_qy", doubleCall(q, "y"));
            putDouble(tag, "direct_qz", doubleCall(q, "z")); putDouble(tag, "direct_qw", doubleCall(q, "w"));
            putDouble(tag, "direct_rpx", doubleCall(rp, "x") - oldCenter[0]);
            putDouble(tag, "direct_rpy", doubleCall(rp, "y") - oldCenter[1]);
            putDouble(tag, "direct_rpz", doubleCall(rp, "z") - oldCenter[2]);
            putDouble(tag, "direct_sx", doubleCall(scale, "x")); putDouble(tag, "direct_sy", doubleCall(scale, "y")); putDouble(tag, "direct_sz", doubleCall(scale, "z"));
        } catch (final Throwable e) { System.err.println("[Sable Schematics] Direct ship metadata capture failed: " + root(e)); }
    }

    /**
     * Runs only in fast mode. captureTemplate is found through declared methods, so a private
     * method also matches. It is invoked over min..max, shifted by anchor through
     * StructureNbt.shifted, and a copy is stored under STATIC_KEY. The reflective invoke here is
     * direct, so InvocationTargetException is caught separately to report the real cause.
     */
    public static void captureStaticBuild(final Object schematic, final Object assembler, final Object level, final Object min, final Object max, final Object anchor, final boolean fastMode) {
        if (!fastMode || schematic == null || assembler == null) return;
        try {
            final Method capture = findMethod(assembler.getClass(), "captureTemplate", new Object[]{level, min, max}, false);
            capture.setAccessible(true);
            final Object tag = capture.invoke(assembler, level, min, max), shifted = callStatic(Class.forName("dev.evletia.sableschematics.capture.StructureNbt"), "shifted", tag, anchor);
            call(schematic, "put", STATIC_KEY, call(shifted, "copy"));
        } catch (final InvocationTargetException e) { System.err.println("[Sable Schematics] Direct static capture failed: " + root(e.getCause())); }
        catch (final Throwable e) { System.err.println("[Sable Schematics] Direct static capture failed: " + root(e)); }
    }

    /**
     * Order matters. Any stale context is cleared first. With no ships, only the static build is
     * placed. Every sub-level is allocated before any template is placed, so bySource holds every
     * fresh UUID before cross-ship references are rewritten. Blocks go in before physics recovery,
     * and registration comes last. Any throw clears the context, but blocks and sub-levels already
     * created stay in the world.
     */
    public static void spawnAndRegister(final Object level, final Object stack, final Object schematic) {
        if (level == null || stack == null || schematic == null) return;
        ACTIVE.remove();
        try {
            // 10 is the NBT compound tag type, so only compound entries are listed.
            final Object ships = call(schematic, "getList", "ships", 10); final int n = intCall(ships, "size");
            if (n == 0) { placeStaticBuild(level, stack, schematic); return; }
            // This check runs before anything is placed, so a single old-format ship sends the
            // whole schematic through Create's merged loader and skips the direct path.
            for (int i=0;i<n;i++) if (intCall(call(ships, "getCompound", i), "getInt", VERSION_KEY) < VERSION) {
                System.out.println("[Sable Schematics] Legacy Sable schematic detected; using compatibility staging path");
                placeLegacyMergedBuild(level, stack); return;
            }
            final Object anchor = schematicAnchor(stack), settings = schematicSettings(stack);
            // The anchor lookup falls back to the origin, so this mainly triggers when the
            // settings cannot be read.
            if (anchor == null || settings == null) throw new IllegalStateException("missing Create schematic placement settings");
            placeStaticBuild(level, stack, schematic);
            final List<Frame> frames = new ArrayList<>(n); final Map<UUID, Frame> bySource = new HashMap<>();
            // The container is needed only after the static build is already placed, so a missing
            // container leaves the static blocks without any ships.
            final Object container = subLevelContainer(level); if (container == null) throw new IllegalStateException("Sable SubLevelContainer missing");
            for (int i=0;i<n;i++) {
                final Object tag = call(ships, "getCompound", i); final Frame f = readFrame(tag);
                final Object pose = createTargetPose(f, anchor, settings); final Object sub = call(container, "allocateNewSubLevel", pose);
                if (sub == null) throw new IllegalStateException("Sable returned null sublevel");
                f.subLevel = sub; f.freshUuid = (UUID) call(sub, "getUniqueId"); f.plot = call(sub, "getPlot");
                // Example: stored min offset (-8,-64,-8) and new centre (1024,64,2048) give a new
                // plot min of (1016,0,2040).
                f.newPlotCenter = xyz(call(f.plot, "getCenterBlock")); f.newPlotMin = add3(f.newPlotCenter, f.plotMinOffset);
                // The rotation point depends on the new plot centre, which exists only after
                // allocation, so createTargetPose leaves it at zero and it is set here.
                setTargetRotationPoint(f);
                final Object name = tryCall(tag, "getString", "name");
                if (name instanceof final String s && !s.isEmpty()) tryCall(sub, "setName", s);
                final Object user = tryCall(tag, "getCompound", "sable_user_data");
                if (user != null && !isEmptyCompound(user)) tryCall(sub, "setUserDataTag", call(user, "copy"));
                frames.add(f); bySource.put(f.sourceUuid, f);
            }
            // Each template is copied before remapping. The ship tag keeps the old UUIDs and
            // coordinates, which repairHydraulicHingeReferences later looks up in bySource.
            for (final Frame f : frames) {
                ensurePlotChunks(f);
                final Object template = call(call(f.shipTag, "getCompound", "template"), "copy");
                remapHydraulicNbt(template, bySource);
                placeRawShipTemplate(level, template, f.newPlotMin);
                tryCall(f.plot, "updateBoundingBox"); tryCall(f.subLevel, "updateBoundingBox"); tryCall(f.subLevel, "updateLastPose");
            }
            int recovered = 0; for (final Frame f : frames) if (recoverPhysics(level, f.subLevel)) recovered++;
            // Every registrar receives the same zero origin and default placement settings.
            final Object origin = blockPos(0,0,0), raw = construct("net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings");
            for (final Frame f : frames) {
                // The build-offset block is expressed relative to the new plot min. Example:
                // centre (1024,64,2048), offset (2,1,3) and min (1016,0,2040) give (10,65,11).
                final int[] host = {f.newPlotCenter[0]+f.buildOffset[0]-f.newPlotMin[0], f.newPlotCenter[1]+f.buildOffset[1]-f.newPlotMin[1], f.newPlotCenter[2]+f.buildOffset[2]-f.newPlotMin[2]};
                final Object hostPos = blockPos(host[0], host[1], host[2]);
                // Bridge classes are resolved by name at call time, so a missing class throws into
                // the outer catch. That skips the remaining ships and leaves ACTIVE unset.
                bridgeCall("dev.evletia.sableschematics.compat.DirectPhotomancyRegisterCompat", "registerAssembled", f.shipTag, f.subLevel, level);
                DbwDbsCompat.registerAssembled(level, f.shipTag, f.subLevel);
                bridgeCall("dev.evletia.sableschematics.compat.SpringDirectBridge", "registerAssembled", f.shipTag, f.subLevel, origin, raw, hostPos);
                bridgeCall("dev.evletia.sableschematics.compat.DirectTransmissionLinkageBridge", "registerAssembled", f.shipTag, f.subLevel, origin, raw, hostPos);
                bridgeCall("dev.evletia.sableschematics.compat.PneumaticDirectBridge", "registerAssembled", f.shipTag, f.subLevel, origin, raw, hostPos);
            }
            // The context is published only once every ship has registered. The schematic's ships
            // list is then replaced with an empty list.
            ACTIVE.set(new DirectContext(frames, bySource, n, recovered)); call(schematic, "put", "ships", construct("net.minecraft.nbt.ListTag"));
            System.out.println("[Sable Schematics] Direct Sable spawn complete ships=" + frames.size() + "/" + n + " physicsRecovered=" + recovered);
        } catch (final Throwable e) {
            ACTIVE.remove(); System.err.println("[Sable Schematics] Direct Sable spawn failed: " + root(e)); e.printStackTrace(System.err);
        }
    }

    /**
     * Works once per spawn: it does nothing without a context from an earlier spawnAndRegister on
     * this thread, and it always clears that context, even when the repair throws.
     */
    public static void afterMapperRestore(final Object level) {
        final DirectContext c = ACTIVE.get(); if (c == null) return;
        try { repairHydraulicHingeReferences(c.frames, c.bySource); System.out.println("[Sable Schematics] Direct hydraulic hinge references remapped across ships=" + c.frames.size()); }
        finally { ACTIVE.remove(); }
    }

    /**
     * Missing int arrays read as empty arrays, and the length check runs only after every field
     * has been read. A missing source_uuid leaves a null key in bySource.
     */
    private static Frame readFrame(final Object t) throws Exception {
        final Frame f = new Frame(); f.shipTag = t; f.sourceUuid = (UUID) call(t, "getUUID", "source_uuid");
        f.buildOffset = int3(call(t, "getIntArray", "build_offset")); f.oldPlotMin = int3(call(t, "getIntArray", "direct_old_plot_min"));
        f.oldPlotCenter = int3(call(t, "getIntArray", "direct_old_plot_center")); f.plotMinOffset = int3(call(t, "getIntArray", "direct_plot_min_offset"));
        f.plotMaxOffset = int3(call(t, "getIntArray", "direct_plot_max_offset")); f.poseDelta = new double[] {getDouble(t,"direct_pose_dx"), getDouble(t,"direct_pose_dy"), getDouble(t,"direct_pose_dz")};
        f.orientation = new double[] {getDouble(t,"direct_qx"), getDouble(t,"direct_qy"), getDouble(t,"direct_qz"), getDouble(t,"direct_qw")};
        f.rotationPointOffset = new double[] {getDouble(t,"direct_rpx"), getDouble(t,"direct_rpy"), getDouble(t,"direct_rpz")};
        f.scale = new double[] {getDouble(t,"direct_sx"), getDouble(t,"direct_sy"), getDouble(t,"direct_sz")};
        if (f.buildOffset.length < 3 || f.oldPlotMin.length < 3 || f.plotMinOffset.length < 3 || f.plotMaxOffset.length < 3) throw new IllegalStateException("incomplete direct ship metadata for " + f.sourceUuid);
        return f;
    }

    /**
     * Target position = anchor + placement-transformed build offset + transformed pose delta. The
     * delta is turned about the centre of the build-offset block, the point that the block
     * placement keeps inside that block. The orientation applies the stored rotation first and the
     * placement yaw after it.
     */
    private static Object createTargetPose(final Frame f, final Object anchor, final Object settings) throws Exception {
        // Example: anchor (100,64,200), offset (2,0,3), no rotation or mirror, and delta
        // (0.5,0.5,0.5) shift to (0,0,0), giving a position of (102.5,64.5,203.5).
        final int[] base = xyz(anchor), rel = xyz(calculateRelativePosition(settings, blockPos(f.buildOffset[0], f.buildOffset[1], f.buildOffset[2])));
        final double[] d = transformVector(settings, new double[] {f.poseDelta[0] - 0.5, f.poseDelta[1] - 0.5, f.poseDelta[2] - 0.5});
        final double x = base[0] + rel[0] + 0.5 + d[0], y = base[1] + rel[1] + 0.5 + d[1], z = base[2] + rel[2] + 0.5 + d[2];
        final double[] q = quatMul(placementQuaternion(settings), f.orientation); final Object pose = construct("dev.ryanhcode.sable.companion.math.Pose3d");
        setVector3(call(pose, "position"), x, y, z); setQuat(call(pose, "orientation"), q[0], q[1], q[2], q[3]);
        setVector3(call(pose, "scale"), f.scale[0], f.scale[1], f.scale[2]); setVector3(call(pose, "rotationPoint"), 0,0,0); return pose;
    }

    /**
     * Writes through the rotation-point vector returned by logicalPose, so the live pose itself
     * changes, then refreshes the last pose on a best-effort basis.
     */
    private static void setTargetRotationPoint(final Frame f) throws Exception {
        setVector3(call(call(f.subLevel, "logicalPose"), "rotationPoint"),
            f.newPlotCenter[0] + f.rotationPointOffset[0], f.newPlotCenter[1] + f.rotationPointOffset[1], f.newPlotCenter[2] + f.rotationPointOffset[2]);
        tryCall(f.subLevel, "updateLastPose");
    }

    /**
     * Covers every chunk column between the new plot min and its max, which is the centre plus the
     * max offset. floorDiv sends negatives to the correct chunk: x from -17 to 5 spans chunks -2
     * to 0. A chunk is created when toLocal fails or the plot has no holder for that chunk.
     */
    private static void ensurePlotChunks(final Frame f) throws Exception {
        final int[] max = add3(f.newPlotCenter, f.plotMaxOffset);
        for (int cx=Math.floorDiv(f.newPlotMin[0],16), cxm=Math.floorDiv(max[0],16); cx<=cxm; cx++)
            for (int cz=Math.floorDiv(f.newPlotMin[2],16), czm=Math.floorDiv(max[2],16); cz<=czm; cz++) {
                final Object cp = chunkPos(cx, cz), local = tryCall(f.plot, "toLocal", cp);
                if ((local == null ? null : tryCall(f.plot, "getChunkHolder", local)) == null) call(f.plot, "newEmptyChunk", cp);
            }
    }

    /**
     * Only an explicit false result from placeInWorld counts as a failure; a non-Boolean result
     * passes.
     */
    private static void placeRawShipTemplate(final Object level, final Object nbt, final int[] min) throws Exception {
        final Object manager = call(level, "getStructureManager"), template = call(manager, "readStructure", nbt);
        final Object settings = construct("net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings");
        call(settings, "setKnownShape", true); final Object origin = blockPos(min[0], min[1], min[2]);
        if (call(template, "placeInWorld", level, origin, origin, settings, call(level, "getRandom"), 2) instanceof final Boolean ok && !ok)
            throw new IllegalStateException("raw ship template placed no blocks at " + Arrays.toString(min));
    }

    /**
     * Counts as recovered when the system returns true or a non-Boolean value. A missing system, a
     * false result or any throw gives false, and a throw is also logged.
     */
    private static boolean recoverPhysics(final Object level, final Object subLevel) {
        try {
            final Object system = callStatic(Class.forName("dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem"), "get", level);
            if (system == null) return false;
            return !(call(system, "recoverSubLevel", subLevel) instanceof final Boolean b) || b;
        } catch (final Throwable e) { System.err.println("[Sable Schematics] Direct physics rebuild failed: " + root(e)); return false; }
    }

    /**
     * When contains cannot be called or the key is absent, nothing is placed. The template is a
     * copy, read fresh and placed at the Create anchor with Create's settings, and the result of
     * placeInWorld is not checked.
     */
    private static void placeStaticBuild(final Object level, final Object stack, final Object schematic) throws Exception {
        if (!(tryCall(schematic, "contains", STATIC_KEY, 10) instanceof final Boolean has) || !has) return;
        final Object tag = call(call(schematic, "getCompound", STATIC_KEY), "copy"), template = call(call(level, "getStructureManager"), "readStructure", tag);
        final Object anchor = schematicAnchor(stack), settings = schematicSettings(stack);
        call(template, "placeInWorld", level, anchor, anchor, settings, call(level, "getRandom"), 2);
    }

    /**
     * A null result from the loader ends this quietly with nothing placed.
     */
    private static void placeLegacyMergedBuild(final Object level, final Object stack) throws Exception {
        final Class<?> item = Class.forName("com.simibubi.create.content.schematics.SchematicItem");
        final Object template = callStatic(item, "loadSchematic", level, stack);
        if (template == null) return;
        final Object anchor = schematicAnchor(stack), settings = schematicSettings(stack);
        call(template, "placeInWorld", level, anchor, anchor, settings, call(level, "getRandom"), 2);
    }

    /**
     * A stack without the anchor component resolves to the origin block position.
     */
    private static Object schematicAnchor(final Object stack) throws Exception {
        final Object key = Class.forName("com.simibubi.create.AllDataComponents").getField("SCHEMATIC_ANCHOR").get(null);
        return call(stack, "getOrDefault", key, blockPos(0,0,0));
    }

    private static Object schematicSettings(final Object stack) throws Exception {
        return callStatic(Class.forName("com.simibubi.create.content.schematics.SchematicItem"), "getSettings", stack, false);
    }

    private static Object subLevelContainer(final Object level) throws Exception {
        return callStatic(Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer"), "getContainer", level);
    }

    /**
     * Only hydraulic connection head entries are rewritten. Each has three UUID/position pairs,
     * and any failure is logged and ends the scan of this template.
     */
    private static void remapHydraulicNbt(final Object template, final Map<UUID, Frame> bySource) {
        try {
            final Object blocks = call(template, "getList", "blocks", 10); final int n = intCall(blocks, "size");
            for (int i=0;i<n;i++) {
                final Object nbt = call(call(blocks, "getCompound", i), "getCompound", "nbt"); if (nbt == null || isEmptyCompound(nbt)) continue;
                if (!"aeronautics_utility_objects:hydraulic_connection_head".equals(String.valueOf(call(nbt, "getString", "id")))) continue;
                remapUuidPos(nbt, "LinkedSubLevel", "LinkedPos", bySource);
                remapUuidPos(nbt, "HingeSubLevel", "HingeLinkPos", bySource);
                remapUuidPos(nbt, "HingeParentSubLevel", "HingeOwnerPos", bySource);
            }
        } catch (final Throwable e) { System.err.println("[Sable Schematics] Hydraulic NBT remap failed: " + root(e)); }
    }

    /**
     * Only references to ships spawned in this run are rewritten; others stay as they were. The
     * UUID is replaced even when no position is stored. Position mapping is newMin + (p - oldMin):
     * p (-5,66,-3), old min (-8,0,-8) and new min (1016,0,2040) give (1019,66,2045).
     */
    private static void remapUuidPos(final Object nbt, final String uuidKey, final String posKey, final Map<UUID, Frame> bySource) throws Exception {
        if (!hasUuid(nbt, uuidKey)) return;
        final Frame f = bySource.get(call(nbt, "getUUID", uuidKey)); if (f == null) return;
        call(nbt, "putUUID", uuidKey, f.freshUuid);
        final int[] p = intArray(call(nbt, "getIntArray", posKey));
        if (p.length >= 3) {
            call(nbt, "putIntArray", posKey, add3(f.newPlotMin, sub3(p, f.oldPlotMin)));
        }
    }

    /**
     * Reads each ship's stored template, which still holds the old UUIDs, and finds the live block
     * entity at newMin plus the entry's local pos. It then writes the hinge references into that
     * entity's fields. Linked references are not handled here, and a failure affects only the ship
     * being processed.
     */
    private static void repairHydraulicHingeReferences(final List<Frame> frames, final Map<UUID, Frame> bySource) {
        for (final Frame f : frames) {
            try {
                final Object blocks = call(call(f.shipTag, "getCompound", "template"), "getList", "blocks", 10); final int n = intCall(blocks, "size");
                for (int i=0;i<n;i++) {
                    final Object block = call(blocks, "getCompound", i), nbt = call(block, "getCompound", "nbt");
                    if (nbt == null || isEmptyCompound(nbt)) continue;
                    if (!"aeronautics_utility_objects:hydraulic_connection_head".equals(String.valueOf(call(nbt, "getString", "id")))) continue;
                    // 3 is the NBT int tag type, so pos is read as three ints.
                    final Object posTag = call(block, "getList", "pos", 3);
                    final int[] local = {intCall(posTag, "getInt", 0), intCall(posTag, "getInt", 1), intCall(posTag, "getInt", 2)};
                    final Object worldPos = blockPos(f.newPlotMin[0] + local[0], f.newPlotMin[1] + local[1], f.newPlotMin[2] + local[2]);
                    final Object be = tryCall(levelOf(f.subLevel), "getBlockEntity", worldPos); if (be == null) continue;
                    repairUuidPosField(be, nbt, "HingeSubLevel", "HingeLinkPos", "hingeSubLevelId", "hingeLinkPos", bySource);
                    repairUuidPosField(be, nbt, "HingeParentSubLevel", "HingeOwnerPos", "hingeParentSubLevelId", "hingeOwnerPos", bySource);
                    // Drop the stale constraint so it is rebuilt against the remapped references
                    setFieldIfPresent(be, "hingeConstraintHandle", null);
                }
            } catch (final Throwable e) { System.err.println("[Sable Schematics] Hydraulic hinge reference repair failed: " + root(e)); }
        }
    }

    /**
     * Uses the same mapping as remapUuidPos but writes into block-entity fields by name. A field
     * that is absent or cannot be set is skipped without notice.
     */
    private static void repairUuidPosField(final Object be, final Object nbt, final String uuidKey, final String posKey, final String uuidField, final String posField, final Map<UUID, Frame> bySource) throws Exception {
        if (!hasUuid(nbt, uuidKey)) return; final Frame f = bySource.get(call(nbt, "getUUID", uuidKey)); if (f == null) return;
        setFieldIfPresent(be, uuidField, f.freshUuid); final int[] p = intArray(call(nbt, "getIntArray", posKey));
        if (p.length >= 3) {
            final int[] moved = add3(f.newPlotMin, sub3(p, f.oldPlotMin));
            setFieldIfPresent(be, posField, blockPos(moved[0], moved[1], moved[2]));
        }
    }

    private static Object levelOf(final Object s) { return tryCall(s, "getLevel"); }
    /**
     * The mirror is applied before the rotation, and y never changes. Example with CLOCKWISE_90:
     * (1,0,0) becomes (0,0,1). Unknown or missing names leave the vector as it is.
     */
    private static double[] transformVector(final Object s, final double[] in) {
        double x=in[0], y=in[1], z=in[2]; final String m = enumName(tryCall(s, "getMirror"));
        if ("LEFT_RIGHT".equals(m)) z = -z; else if ("FRONT_BACK".equals(m)) x = -x;
        final String r = enumName(tryCall(s, "getRotation"));
        if ("CLOCKWISE_90".equals(r)) { final double t=x; x=-z; z=t; }
        else if ("CLOCKWISE_180".equals(r)) { x=-x; z=-z; }
        else if ("COUNTERCLOCKWISE_90".equals(r)) { final double t=x; x=z; z=-t; }
        return new double[] {x,y,z};
    }
    /**
     * Yaw about +Y only, as x,y,z,w with half the angle. CLOCKWISE_90 uses -π/2, giving
     * (0,-0.7071,0,0.7071). The mirror plays no part here.
     */
    private static double[] placementQuaternion(final Object s) { final String r=enumName(tryCall(s, "getRotation")); double a=0; if ("CLOCKWISE_90".equals(r)) a=-Math.PI/2; else if ("CLOCKWISE_180".equals(r)) a=Math.PI; else if ("COUNTERCLOCKWISE_90".equals(r)) a=Math.PI/2; final double h=a/2; return new double[] {0,Math.sin(h),0,Math.cos(h)}; }
    /**
     * Hamilton product a·b in x,y,z,w layout. Applied to a vector, b acts first and a second.
     */
    private static double[] quatMul(final double[] a, final double[] b) { final double ax=a[0],ay=a[1],az=a[2],aw=a[3],bx=b[0],by=b[1],bz=b[2],bw=b[3]; return new double[] {aw*bx+ax*bw+ay*bz-az*by, aw*by-ax*bz+ay*bw+az*bx, aw*bz+ax*by-ay*bx+az*bw, aw*bw-ax*bx-ay*by-az*bz}; }
    private static Object calculateRelativePosition(final Object settings, final Object pos) throws Exception { return callStatic(Class.forName("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate"), "calculateRelativePosition", settings, pos); }
    private static void bridgeCall(final String name, final String method, final Object... args) throws Exception { callStatic(Class.forName(name), method, args); }
    private static String enumName(final Object o) { return o instanceof final Enum<?> e ? e.name() : String.valueOf(o); }
    private static boolean isEmptyCompound(final Object t) { return tryCall(t, "isEmpty") instanceof final Boolean b && b; }
    // Falls back to checking for a 4-int array when hasUUID is unavailable
    private static boolean hasUuid(final Object t, final String k) { if (tryCall(t, "hasUUID", k) instanceof final Boolean b) return b; return intArray(tryCall(t,"getIntArray",k)).length == 4; }
    private static int floor(final double d) { return (int)Math.floor(d); }
    private static void putDouble(final Object t,final String k,final double v) throws Exception { call(t,"putDouble",k,v); }
    private static double getDouble(final Object t,final String k) throws Exception { return doubleCall(t,"getDouble",k); }
    /**
     * Arrays shorter than three come back unchanged, so readFrame's length check can reject them.
     */
    private static int[] int3(final Object v) { final int[] a=intArray(v); return a.length>=3 ? new int[]{a[0],a[1],a[2]} : a; }
    private static int[] intArray(final Object v) { return v instanceof final int[] a ? a : new int[0]; }
    private static int[] xyz(final Object p) throws Exception { return new int[]{intCall(p,"getX"), intCall(p,"getY"), intCall(p,"getZ")}; }
    private static int[] add3(final int[] a, final int[] b) { return new int[]{a[0]+b[0], a[1]+b[1], a[2]+b[2]}; }
    private static int[] sub3(final int[] a, final int[] b) { return new int[]{a[0]-b[0], a[1]-b[1], a[2]-b[2]}; }
    private static Object blockPos(final int x,final int y,final int z) throws Exception { return Class.forName("net.minecraft.core.BlockPos").getConstructor(int.class,int.class,int.class).newInstance(x,y,z); }
    private static Object chunkPos(final int x,final int z) throws Exception { return Class.forName("net.minecraft.world.level.ChunkPos").getConstructor(int.class,int.class).newInstance(x,z); }
    private static Object construct(final String className) throws Exception { return Class.forName(className).getConstructor().newInstance(); }
    private static void setVector3(final Object v,final double x,final double y,final double z) throws Exception { call(v,"set",x,y,z); }
    private static void setQuat(final Object q,final double x,final double y,final double z,final double w) throws Exception { call(q,"set",x,y,z,w); }
    /**
     * Any non-Number result, including null from a void method, becomes 0.
     */
    private static int intCall(final Object target,final String method,final Object... args) throws Exception { return call(target,method,args) instanceof final Number n ? n.intValue() : 0; }
    private static double doubleCall(final Object target,final String method,final Object... args) throws Exception { return call(target,method,args) instanceof final Number n ? n.doubleValue() : 0D; }
    /**
     * Returns null on any throw, including a null target or a missing method.
     */
    private static Object tryCall(final Object target,final String method,final Object... args) { try { return call(target,method,args); } catch (final Throwable e) { return null; } }
    private static Object call(final Object target,final String method,final Object... args) throws Exception { if (target == null) throw new NullPointerException(method + " target null"); final Method m = findMethod(target.getClass(), method, args, false); m.setAccessible(true); try { return m.invoke(target, args); } catch (final InvocationTargetException e) { throw unwrap(e); } }
    private static Object callStatic(final Class<?> type,final String method,final Object... args) throws Exception { final Method m = findMethod(type, method, args, true); m.setAccessible(true); try { return m.invoke(null, args); } catch (final InvocationTargetException e) { throw unwrap(e); } }
    /**
     * Returns the first match by name, argument count and runtime-type assignability. It searches
     * declared methods, private ones included, from the class up through its superclasses, and
     * then the public methods, which include interface defaults. Among matching overloads, the
     * order of getDeclaredMethods decides, and that order is unspecified. Non-static lookups also
     * accept static methods.
     */
    private static Method findMethod(final Class<?> type,final String method,final Object[] args,final boolean static_) throws NoSuchMethodException { for (Class<?> c=type;c != null;c=c.getSuperclass()) for (final Method m : c.getDeclaredMethods()) if (m.getName().equals(method) && m.getParameterCount()==args.length && (!static_ || Modifier.isStatic(m.getModifiers())) && matches(m.getParameterTypes(), args)) return m; for (final Method m : type.getMethods()) if (m.getName().equals(method) && m.getParameterCount()==args.length && (!static_ || Modifier.isStatic(m.getModifiers())) && matches(m.getParameterTypes(), args)) return m; throw new NoSuchMethodException(type.getName()+"."+method+" "+Arrays.toString(args)); }
    /**
     * A null argument matches any reference parameter but no primitive. Primitives compare through
     * their wrapper, so an Integer matches int, but no widening happens: an Integer does not match
     * long.
     */
    private static boolean matches(final Class<?>[] p,final Object[] a) { for (int i=0;i<p.length;i++) { if (a[i] == null) { if (p[i].isPrimitive()) return false; } else if (!wrap(p[i]).isAssignableFrom(a[i].getClass())) return false; } return true; }
    private static Class<?> wrap(final Class<?> p) { if (!p.isPrimitive()) return p; if (p == boolean.class) return Boolean.class; if (p == byte.class) return Byte.class; if (p == short.class) return Short.class; if (p == int.class) return Integer.class; if (p == long.class) return Long.class; if (p == float.class) return Float.class; if (p == double.class) return Double.class; if (p == char.class) return Character.class; return p; }
    /**
     * Exceptions are rethrown as they are, while Errors and other throwables are wrapped in
     * RuntimeException.
     */
    private static Exception unwrap(final InvocationTargetException e) { final Throwable c=e.getCause(); return c instanceof final Exception ex ? ex : new RuntimeException(c); }
    /**
     * Walks the class hierarchy but stops before Object. A null is never written into a primitive
     * field, and any access or type failure ends the attempt without notice.
     */
    private static void setFieldIfPresent(final Object target,final String name,final Object value) { if (target == null) return; Class<?> type=target.getClass(); while (type != null && type != Object.class) { try { final Field f=type.getDeclaredField(name); f.setAccessible(true); if (value == null && f.getType().isPrimitive()) return; f.set(target,value); return; } catch (final NoSuchFieldException ignored) { type=type.getSuperclass(); } catch (final Throwable ignored) { return; } } }
    /**
     * Follows the cause chain to its deepest link and stops on a cause that refers to itself, then
     * reports the simple class name and message.
     */
    private static String root(final Throwable t) { Throwable c=t; while (c != null && c.getCause() != null && c.getCause() != c) c=c.getCause(); return c == null ? "unknown" : c.getClass().getSimpleName()+": "+c.getMessage(); }
}
