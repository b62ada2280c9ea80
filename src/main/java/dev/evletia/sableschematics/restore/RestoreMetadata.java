/*
 * Carries a Sable build's restore metadata on the schematic item and gets it back when the item
 * reaches the server without it. `stamp` writes the marker: the master path, the restore mode, the
 * ship count and an embedded copy of the master. `hydrate` returns the stack untouched when a
 * master path is already set. Otherwise it tries the server build cache first, then the payload
 * embedded in the uploaded schematic file. The embedded payload is rewritten as a master file
 * under the schematic root, so `PostBuildRestorer.restore` can resolve it like any other master
 * path.
 */
package dev.evletia.sableschematics.restore;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.foundation.utility.CreatePaths;

import dev.evletia.sableschematics.capture.CaptureResult;
import dev.evletia.sableschematics.item.SableSchematicData;
import dev.evletia.sableschematics.model.RestoreMode;
import dev.evletia.sableschematics.storage.SchematicFiles;

import java.nio.file.Files;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Keeps Sable metadata available across client upload and server placement. */
public final class RestoreMetadata {
	/**
	 * Marker key for the embedded master copy; `recoverEmbedded` looks for the same key at the
	 * root of the uploaded schematic file.
	 */
	private static final String EMBEDDED_MASTER = "sable_embedded_master";
	/**
	 * Byte budget for each compressed NBT read: 512 * 1024 * 1024 = 536,870,912 bytes; a larger
	 * read throws, and `hydrate` catches it.
	 */
	private static final long NBT_LIMIT = 512L * 1024L * 1024L;

	private RestoreMetadata() {
	}

	/**
	 * False for a null or empty stack and for a stack with no schematic file, since the empty
	 * default has no such suffix.
	 */
	public static boolean isSableBuild(ItemStack stack) {
		return stack != null
				&& !stack.isEmpty()
				&& stack.getOrDefault(AllDataComponents.SCHEMATIC_FILE, "").endsWith(".sable_build.nbt");
	}

	/**
	 * The master path is relative to the schematic root, as "<player uuid>/<fileName>". The mode
	 * is always set to `RESTORE_AND_REASSEMBLE`, and the ship count comes from the capture.
	 */
	public static void stamp(ServerPlayer player, String fileName, CaptureResult capture) {
		CompoundTag marker = capture.buildLayer();
		marker.putString(SableSchematicData.MASTER_PATH, player.getUUID().toString() + "/" + fileName);
		marker.putString(SableSchematicData.RESTORE_MODE, RestoreMode.RESTORE_AND_REASSEMBLE.name());
		marker.putInt(SableSchematicData.SHIP_COUNT, capture.shipCount());
		// Embed the master so the schematic file carries its own restore payload.
		CompoundTag master = capture.master();
		if (master != null) {
			// Copied, so later changes to the capture's master tag do not reach the marker.
			marker.put(EMBEDDED_MASTER, master.copy());
		}
	}

	/** Recovers missing restore metadata from the build cache or the embedded payload. */
	public static ItemStack hydrate(ServerLevel level, ItemStack stack) {
		CompoundTag marker = SableSchematicData.read(stack);
		// A master path already present means nothing needs recovering; this check comes before
		// the file-name test.
		if (!marker.getString(SableSchematicData.MASTER_PATH).isBlank()) {
			return stack;
		}
		if (!isSableBuild(stack)) {
			return stack;
		}
		String owner = stack.getOrDefault(AllDataComponents.SCHEMATIC_OWNER, "");
		String file = stack.getOrDefault(AllDataComponents.SCHEMATIC_FILE, "");
		// Owner and file become path segments below. The owner must be 1 to 64 letters, digits or
		// underscores; the file must end in .nbt and contain no slash or backslash.
		if (!validOwner(owner) || !validFile(file)) {
			return stack;
		}
		try {
			// The cache is tried first; an exception from it is only logged, and recovery goes on
			// to the embedded payload.
			if (applyCachedMetadata(stack, marker, SchematicFiles.readBuildCache(level.getServer(), owner, file))) {
				System.out.println("[Sable Schematics] Recovered Sable restore metadata from build cache");
				return stack;
			}
		} catch (Exception e) {
			System.err.println("[Sable Schematics] Could not recover restore metadata from build cache");
		}
		try {
			if (recoverEmbedded(level, stack, marker, owner, file)) {
				System.out.println("[Sable Schematics] Recovered Sable restore metadata from embedded schematic payload");
				return stack;
			}
		} catch (Exception e) {
			System.err.println("[Sable Schematics] Could not recover embedded Sable restore metadata: " + e);
		}
		// Reached when both sources fail or return false. The stack then has no master path, so
		// `PostBuildRestorer.restore` returns early.
		System.err.println("[Sable Schematics] Missing Sable restore metadata for "
				+ owner + "/" + file
				+ "; this schematic predates embedded portable payloads and must be re-saved once from a world where its Sable ships still exist");
		return stack;
	}

	/**
	 * False on a null cache or a blank master path, leaving the marker unwritten. A blank mode
	 * falls back to `RESTORE_AND_REASSEMBLE`, and a missing ship count reads as 0.
	 */
	private static boolean applyCachedMetadata(ItemStack stack, CompoundTag marker, CompoundTag cache) {
		if (cache == null) {
			return false;
		}
		String master = cache.getString(SableSchematicData.MASTER_PATH);
		if (master.isBlank()) {
			return false;
		}
		marker.putString(SableSchematicData.MASTER_PATH, master);
		String mode = cache.getString(SableSchematicData.RESTORE_MODE);
		if (mode.isBlank()) {
			mode = RestoreMode.RESTORE_AND_REASSEMBLE.name();
		}
		marker.putString(SableSchematicData.RESTORE_MODE, mode);
		marker.putInt(SableSchematicData.SHIP_COUNT, cache.getInt(SableSchematicData.SHIP_COUNT));
		SableSchematicData.write(stack, marker);
		return true;
	}

	private static boolean recoverEmbedded(
			ServerLevel level,
			ItemStack stack,
			CompoundTag marker,
			String owner,
			String file) throws Exception {
		var uploadRoot = CreatePaths.UPLOADED_SCHEMATICS_DIR.toAbsolutePath().normalize();
		var ownerRoot = uploadRoot.resolve(owner).normalize();
		var source = ownerRoot.resolve(file).normalize();
		// The paths are normalized before the `startsWith` checks, so an owner or file that climbs
		// out of its directory is refused.
		if (!ownerRoot.startsWith(uploadRoot)
				|| !source.startsWith(ownerRoot)
				|| !Files.isRegularFile(source)) {
			return false;
		}

		CompoundTag template = NbtIo.readCompressed(source, NbtAccounter.create(NBT_LIMIT));
		// No embedded payload means false, which leads to the final "missing metadata" message in
		// `hydrate`.
		if (!template.contains(EMBEDDED_MASTER, Tag.TAG_COMPOUND)) {
			return false;
		}
		CompoundTag master = template.getCompound(EMBEDDED_MASTER);
		var schematicRoot = SchematicFiles.root(level.getServer()).toAbsolutePath().normalize();
		var compatDirectory = schematicRoot.resolve("portable").resolve(owner).normalize();
		var compatPath = compatDirectory.resolve(file + ".master.nbt").normalize();
		if (!compatDirectory.startsWith(schematicRoot)
				|| !compatPath.startsWith(compatDirectory)) {
			throw new IllegalArgumentException("Invalid embedded Sable master path");
		}
		Files.createDirectories(compatDirectory);
		// Each recovery rewrites this file; `createDirectories` does nothing when the directory
		// already exists.
		NbtIo.writeCompressed(master, compatPath);

		// Stored relative to the same root that `PostBuildRestorer` resolves against. For example,
		// owner "abc" and file "s.sable_build.nbt" give
		// "portable/abc/s.sable_build.nbt.master.nbt", using the platform's separator.
		marker.putString(SableSchematicData.MASTER_PATH, schematicRoot.relativize(compatPath).toString());
		// Mode and ship count come from the uploaded file's root tag, not from the master; a blank
		// mode defaults as in `applyCachedMetadata`.
		String mode = template.getString(SableSchematicData.RESTORE_MODE);
		if (mode.isBlank()) {
			mode = RestoreMode.RESTORE_AND_REASSEMBLE.name();
		}
		marker.putString(SableSchematicData.RESTORE_MODE, mode);
		marker.putInt(SableSchematicData.SHIP_COUNT, template.getInt(SableSchematicData.SHIP_COUNT));
		SableSchematicData.write(stack, marker);
		return true;
	}

	private static boolean validOwner(String value) {
		return value != null && value.matches("[A-Za-z0-9_]{1,64}");
	}

	private static boolean validFile(String value) {
		return value != null && value.endsWith(".nbt") && !value.contains("/") && !value.contains("\\");
	}
}
