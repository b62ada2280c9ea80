/*
 * Captures a selected box of a server level, plus any Sable sub-levels (ships) intersecting it,
 * into one NBT document. capture first orders the box corners and captures the static blocks as a
 * structure template. It then captures each ship's plot as its own template, placed by the ship's
 * snapped world anchor, and merges everything into one build layer shifted so that no ship lands
 * at a negative coordinate. Spring goals in the merged build are rewritten to build coordinates.
 * The document is then filled with selection metadata, per-ship records and output from the compat
 * bridges, which all read the same ships list.
 */
package dev.evletia.sableschematics.capture;

import dev.evletia.sableschematics.compat.DbwDbsCompat;
import dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge;
import dev.evletia.sableschematics.compat.DirectTransmissionLinkageBridge;
import dev.evletia.sableschematics.compat.NbtCompat;
import dev.evletia.sableschematics.compat.PhotomancySidecarBridge;
import dev.evletia.sableschematics.compat.PneumaticDirectBridge;
import dev.evletia.sableschematics.compat.PrintLinkSafetyBridge;
import dev.evletia.sableschematics.compat.SpringDirectBridge;
import dev.evletia.sableschematics.model.CaptureOptions;
import dev.evletia.sableschematics.sable.SableBridge;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class RegionCaptureService {
    /**
     * Written as format_version in every document this service produces.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Cap on the selection's block count, checked before any world reads; for example 400 x 200 x
     * 400 = 32,000,000 is exactly at the limit and still passes.
     */
    public static final long MAX_BLOCK_VOLUME = 32_000_000L;

    public CaptureResult capture(
        ServerLevel level,
        String fileName,
        BlockPos a,
        BlockPos b,
        CaptureOptions options
    ) {
        // Corners may come in any order; per-axis min and max make the box inclusive on both ends,
        // so a equal to b is a single block with volume 1.
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        // The product is taken in long so large boxes can be compared against the cap; a
        // non-positive or oversized volume is rejected with IllegalArgumentException before
        // capture starts.
        long volume = (long) (max.getX() - min.getX() + 1) * (long) (max.getY() - min.getY() + 1) * (long) (max.getZ() - min.getZ() + 1);
        if (volume <= 0 || volume > MAX_BLOCK_VOLUME) throw new IllegalArgumentException("Selection volume is too large");

        // With structures off, the static layer is an empty 1x1x1 template, so the merge path
        // below stays the same.
        CompoundTag staticStructure = StructureNbt.empty();
        if (options.saveStructures()) staticStructure = captureTemplate(level, min, max);

        List<ShipCapture> ships = new ArrayList<>();
        if (options.saveShips()) {
            // A ship's blocks live in its own plot, so its template is taken from plot bounds
            // rather than from the selection; offset places the plot origin relative to the
            // selection min and is negative when the ship sticks out past it.
            for (SubLevel ship : SableBridge.intersecting(level, min, max)) {
                SableBridge.ShipBounds localBounds = SableBridge.plotBounds(ship);
                CompoundTag shipTemplate = captureTemplate(level, localBounds.min(), localBounds.max());
                BlockPos offset = SableBridge.snappedWorldAnchor(ship).subtract(min);
                ships.add(new ShipCapture(ship, shipTemplate, offset, localBounds.min()));
            }
        }

        // normalize lifts each axis by the most negative ship offset, because merge rejects
        // negative positions; for example, offsets (-3,2,1) and (4,-1,0) give normalize (3,1,0),
        // so the static layer starts at (3,1,0) and the first ship at (0,3,1).
        int negativeX = Math.min(0, ships.stream().mapToInt(s -> s.offset().getX()).min().orElse(0));
        int negativeY = Math.min(0, ships.stream().mapToInt(s -> s.offset().getY()).min().orElse(0));
        int negativeZ = Math.min(0, ships.stream().mapToInt(s -> s.offset().getZ()).min().orElse(0));
        BlockPos normalize = new BlockPos(-negativeX, -negativeY, -negativeZ);
        CompoundTag build = StructureNbt.shifted(staticStructure, normalize);
        Map<UUID, BlockPos> shipPlotMinByUuid = new HashMap<>();
        Map<UUID, BlockPos> shipOffsetByUuid = new HashMap<>();
        for (ShipCapture ship : ships) {
            BlockPos buildOffset = ship.offset().offset(normalize);
            // Ships are merged one at a time onto the growing build; the two maps keyed by ship
            // UUID let spring goals that point into a ship be moved from plot coordinates to build
            // coordinates.
            build = StructureNbt.merge(build, BlockPos.ZERO, ship.template(), buildOffset);
            shipPlotMinByUuid.put(ship.ship().getUniqueId(), ship.plotMin());
            shipOffsetByUuid.put(ship.ship().getUniqueId(), buildOffset);
        }
        // Runs on the merged build, so it sees springs from the static layer and from every ship,
        // and edits them in place before the build is copied into the document.
        int remappedSpringTargets = StructureNbt.remapSimulatedSpringTargets(
            build,
            min,
            max,
            normalize,
            options.saveStructures(),
            shipPlotMinByUuid,
            shipOffsetByUuid
        );
        build.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());

        CompoundTag document = new CompoundTag();
        document.putInt("format_version", FORMAT_VERSION);
        document.putString("name", fileName);
        document.putUUID("capture_id", UUID.randomUUID());
        document.putIntArray("selection_min", new int[] {min.getX(), min.getY(), min.getZ()});
        document.putIntArray("selection_max", new int[] {max.getX(), max.getY(), max.getZ()});
        document.putBoolean("save_structures", options.saveStructures());
        document.putBoolean("save_ships", options.saveShips());
        document.putIntArray("build_normalize", new int[] {normalize.getX(), normalize.getY(), normalize.getZ()});
        // Receives this service and the same bounds, normalize and structure flag that were used
        // to build the layer.
        DirectSubLevelSpawnBridge.captureStaticBuild(document, this, level, min, max, normalize, options.saveStructures());
        // The document keeps a copy taken here, so anything PrintLinkSafetyBridge.stabilize later
        // changes in build reaches only the returned build layer.
        document.put("build", build.copy());
        document.putInt("remapped_simulated_springs", remappedSpringTargets);

        ListTag shipList = new ListTag();
        for (ShipCapture ship : ships) {
            CompoundTag shipTag = new CompoundTag();
            shipTag.putUUID("source_uuid", ship.ship().getUniqueId());
            if (ship.ship().getName() != null) shipTag.putString("name", ship.ship().getName());
            // Same value as the buildOffset used in the merge loop.
            shipTag.putIntArray("build_offset", new int[] {
                ship.offset().getX() + normalize.getX(),
                ship.offset().getY() + normalize.getY(),
                ship.offset().getZ() + normalize.getZ()
            });
            shipTag.put("template", ship.template().copy());
            // Only server-side sub-levels carry a user data tag; other SubLevel types get no
            // sable_user_data entry.
            CompoundTag shipUserData = ship.ship() instanceof ServerSubLevel serverShip ? serverShip.getUserDataTag() : null;
            if (shipUserData != null) shipTag.put("sable_user_data", shipUserData.copy());
            DirectSubLevelSpawnBridge.captureShipMetadata(shipTag, ship.ship(), ship.plotMin());
            NbtCompat.add(shipList, shipTag);
        }
        document.put("ships", shipList);

        // The bridges all receive the same document and ships list, and they run after the ship
        // records are already in the document.
        PhotomancySidecarBridge.capture(level, min, max, ships, document);
        DbwDbsCompat.capture(level, min, max, ships, document);
        SpringDirectBridge.capture(document, ships);
        DirectTransmissionLinkageBridge.capture(document, ships);
        PneumaticDirectBridge.capture(document, ships);
        PrintLinkSafetyBridge.stabilize(build);

        // The file name gains the .sable.nbt suffix; master is the full document and buildLayer is
        // the merged build after stabilize.
        return new CaptureResult(fileName + ".sable.nbt", document, build, ships.size());
    }

    /**
     * The box is inclusive, so size adds one per axis; fillFromWorld is asked to include entities
     * and skip structure void blocks, and the entity list is then pruned by the capture policy.
     */
    private CompoundTag captureTemplate(ServerLevel level, BlockPos min, BlockPos max) {
        Vec3i size = new Vec3i(max.getX() - min.getX() + 1, max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1);
        StructureTemplate template = new StructureTemplate();
        template.fillFromWorld(level, min, size, true, Blocks.STRUCTURE_VOID);
        CompoundTag tag = template.save(new CompoundTag());
        StructureNbt.filterEntities(tag, level);
        return tag;
    }

    /**
     * plotMin is kept so that spring goals stored in plot coordinates can be rebased onto the
     * build.
     */
    public record ShipCapture(SubLevel ship, CompoundTag template, BlockPos offset, BlockPos plotMin) {
    }
}
