package dev.evletia.sableschematics.restore;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.schematics.SchematicItem;

import dev.evletia.sableschematics.compat.DbwDbsCompat;
import dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge;
import dev.evletia.sableschematics.compat.DirectTransmissionLinkageBridge;
import dev.evletia.sableschematics.compat.PhotomancySidecarBridge;
import dev.evletia.sableschematics.compat.PneumaticDirectBridge;
import dev.evletia.sableschematics.compat.SpringDirectBridge;
import dev.evletia.sableschematics.item.SableSchematicData;
import dev.evletia.sableschematics.model.EntityCapturePolicy;
import dev.evletia.sableschematics.model.RestoreMode;
import dev.evletia.sableschematics.storage.SchematicFiles;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/**
 * Post-place restoration pass: runs after the schematic has been printed.
 *
 * <p>For the reassemble mode it reads the saved master data, rebuilds each
 * captured ship as a Sable Sub-Level from its printed blocks, and lets the
 * compat bridges restore their links around that.
 */
public final class PostBuildRestorer {

	private PostBuildRestorer() {
	}

	/** @param stack the schematic item carrying the Sable marker + settings. */
	public static void restore(ServerLevel level, ItemStack stack) {
		RestoreMode mode = SableSchematicData.restoreMode(stack);
		if (mode == RestoreMode.LEAVE_STATIONARY) {
			return;
		}

		CompoundTag marker = SableSchematicData.read(stack);
		String masterPath = marker.getString(SableSchematicData.MASTER_PATH);
		if (masterPath.isBlank()) {
			return;
		}

		try {
			var root = SchematicFiles.root(level.getServer()).normalize();
			var resolved = root.resolve(masterPath).normalize();
			// The master path comes from the item. After normalizing, any path outside the
			// schematic root, such as one starting with ../, is rejected and ends in the catch
			// below, which keeps the printed build.
			if (!resolved.startsWith(root)) {
				throw new IllegalArgumentException("Invalid Sable schematic master path");
			}
			// Reads are capped at 512 MiB (536,870,912 bytes) of NBT accounting.
			CompoundTag master = NbtIo.readCompressed(resolved, NbtAccounter.create(512L * 1024L * 1024L));

			// In this mode the master is only read: no ship is reassembled and no bridge is
			// called. An unreadable master is still logged.
			if (mode == RestoreMode.RESTORE_CONNECTIONS) {
				return;
			}

			reassembleShips(level, stack, master);
		} catch (Exception e) {
			// Never jeopardize the build itself: whatever was printed stays.
			System.err.println("[Sable Schematics] Post-build restore failed; stationary build was kept: " + e);
		}
	}

	/**
	 * Every bridge begins before the spawn bridge and before any ship is assembled, and finishes
	 * only after the whole loop. Each registerAssembled call in reassembleShip therefore falls
	 * between its bridge's begin and finish.
	 */
	private static void reassembleShips(ServerLevel level, ItemStack stack, CompoundTag master) {
		SpringDirectBridge.beginRestore(master);
		DirectTransmissionLinkageBridge.beginRestore(master);
		PneumaticDirectBridge.beginRestore(master);
		PhotomancySidecarBridge.beginRestore(level, master);
		DbwDbsCompat.beginRestore(level, master);
		DbwDbsCompat.registerStaticPlacement(level, stack, master);

		DirectSubLevelSpawnBridge.spawnAndRegister(level, stack, master);

		// Without an anchor on the item, positions are taken relative to the origin.
		BlockPos anchor = stack.getOrDefault(AllDataComponents.SCHEMATIC_ANCHOR, BlockPos.ZERO);
		StructurePlaceSettings settings = SchematicItem.getSettings(stack, false);
		ListTag ships = master.getList("ships", Tag.TAG_COMPOUND);
		for (int i = 0; i < ships.size(); i++) {
			CompoundTag ship = ships.getCompound(i);
			try {
				reassembleShip(level, anchor, settings, ship);
			} catch (Exception e) {
				// Per-ship isolation: one bad ship must not void the others.
				// Its printed blocks remain.
				System.err.println("[Sable Schematics] Ship " + i + " could not be reassembled; its printed blocks were left in place: " + e);
			}
		}

		PhotomancySidecarBridge.finishRestore(level);
		DbwDbsCompat.finishRestore(level);
		DirectSubLevelSpawnBridge.afterMapperRestore(level);
		DirectTransmissionLinkageBridge.finishRestore(level);
		SpringDirectBridge.finishRestore(level);
		PneumaticDirectBridge.finishRestore(level);
	}

	/**
	 * Collects the ship's printed blocks, assembles them into a Sub-Level, and
	 * moves the entities inside its bounds along with it.
	 */
	private static void reassembleShip(ServerLevel level, BlockPos anchor, StructurePlaceSettings settings,
			CompoundTag ship) {
		CompoundTag template = ship.getCompound("template");
		int[] offArr = ship.getIntArray("build_offset");
		// A ship without a three-element build offset is skipped silently, and its printed blocks
		// stay as they are.
		if (offArr.length < 3)
			return;
		BlockPos buildOffset = new BlockPos(offArr[0], offArr[1], offArr[2]);

		// 1) Resolve world positions of the printed blocks.
		List<BlockPos> positions = new ArrayList<>();
		for (Tag t : template.getList("blocks", Tag.TAG_COMPOUND)) {
			ListTag p = ((CompoundTag) t).getList("pos", Tag.TAG_INT);
			if (p.size() < 3)
				continue;
			BlockPos local = buildOffset.offset(p.getInt(0), p.getInt(1), p.getInt(2));
			BlockPos world = anchor.offset(StructureTemplate.calculateRelativePosition(settings, local));
			// Only blocks the printer actually produced (non-air) can form the
			// ship.
			if (!level.getBlockState(world).isAir())
				positions.add(world.immutable());
		}
		// If the printer produced none of this ship's blocks, no Sub-Level is created for it.
		if (positions.isEmpty())
			return;

		// 2) Participating Entities inside the ship bounds move with it.
		int minX = positions.stream().mapToInt(Vec3i::getX).min().orElseThrow();
		int minY = positions.stream().mapToInt(Vec3i::getY).min().orElseThrow();
		int minZ = positions.stream().mapToInt(Vec3i::getZ).min().orElseThrow();
		int maxX = positions.stream().mapToInt(Vec3i::getX).max().orElseThrow();
		int maxY = positions.stream().mapToInt(Vec3i::getY).max().orElseThrow();
		int maxZ = positions.stream().mapToInt(Vec3i::getZ).max().orElseThrow();
		// The pivot is the printed block closest to the center of the bounds.
		BlockPos center = new BlockPos((minX + maxX) >> 1, (minY + maxY) >> 1, (minZ + maxZ) >> 1);
		BlockPos pivot = positions.stream().min(Comparator.comparingDouble(pos -> pos.distSqr(center))).orElse(positions.getFirst());

		// Block coordinates are cell corners, so max gets +1 to cover the last cell, then 0.75 of
		// slack on every side. Blocks at X 0..2 give a box from -0.75 to 3.75.
		AABB shipBox = new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0).inflate(0.75);
		List<Entity> movedWithShip = new ArrayList<>();
		// Entities are gathered before assembly, while the query box still covers the printed
		// blocks' world positions.
		for (Entity entity : level.getEntitiesOfClass(Entity.class, shipBox)) {
			ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
			if (!EntityCapturePolicy.allow(id.toString(), entity instanceof LivingEntity, entity instanceof Player)
					|| entity instanceof HangingEntity) {
				continue;
			}
			// Hanging entities never move with the ship.
			movedWithShip.add(entity);
		}

		// 3) Assemble the Sub-Level through Sable's public helper.
		ServerSubLevel newSubLevel = SubLevelAssemblyHelper.assembleBlocks(level, pivot, positions,
				new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ));
		PhotomancySidecarBridge.registerAssembled(level, ship, newSubLevel);
		DbwDbsCompat.registerAssembled(level, ship, newSubLevel);
		SpringDirectBridge.registerAssembled(ship, newSubLevel, anchor, settings, pivot);
		DirectTransmissionLinkageBridge.registerAssembled(ship, newSubLevel, anchor, settings, pivot);
		PneumaticDirectBridge.registerAssembled(ship, newSubLevel, anchor, settings, pivot);
		if (ship.contains("name", Tag.TAG_STRING)) {
			newSubLevel.setName(ship.getString("name"));
		}
		if (ship.contains("sable_user_data", Tag.TAG_COMPOUND)) {
			newSubLevel.setUserDataTag(ship.getCompound("sable_user_data").copy());
		}
		BlockPos entityShift = newSubLevel.getPlot().getCenterBlock().subtract(pivot);
		// After Sable allocates the new plot, offset by the identical pivot-to-
		// plot displacement to preserve each participant's local relationship.
		for (Entity entity : movedWithShip) {
			// Entities removed during assembly are left alone rather than shifted.
			if (entity.isRemoved()) {
				continue;
			}
			entity.setPos(entity.getX() + entityShift.getX(),
					entity.getY() + entityShift.getY(),
					entity.getZ() + entityShift.getZ());
		}
	}
}
