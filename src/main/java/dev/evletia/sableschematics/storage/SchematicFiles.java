/*
 * Stores schematic NBT under a "sable_schematics" folder in the world. Build-cache files live per
 * owner, and per-UUID files are handled by writeAtomic. Both writers compress into a temp file in
 * the target folder, then move it over the target. readBuildCache first checks a small in-memory
 * map of soft tags, each valid only while the file's size and modification time are unchanged.
 * writeBuildCache refreshes that map after a write.
 */
package dev.evletia.sableschematics.storage;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class SchematicFiles {
    /**
     * Read limit of 1 GiB passed to NbtAccounter for build-cache files.
     */
    private static final long MAX_NBT_BYTES = 1024L * 1024L * 1024L;

    /** A cached tag is only reused while the file's size and modification time
     *  still match the values recorded here.
     */
    private record CacheEntry(long size, long modified, SoftReference<CompoundTag> tag) {}
    private static final int MAX_CACHE_ENTRIES = 3;
    /**
     * Holds at most three paths once remember has trimmed it. A tag may still be reclaimed at any
     * time.
     */
    private static final Map<Path, CacheEntry> HOT =
            new ConcurrentHashMap<>();

    private SchematicFiles() {}

    public static Path root(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("sable_schematics");
    }

    public static Path buildCachePath(Path root, String owner, String cacheId) {
        // Owner is 1 to 64 letters, digits or underscores, so it cannot hold dots or separators.
        if (owner == null || !owner.matches("[A-Za-z0-9_]{1,64}")) throw new IllegalArgumentException("Invalid schematic owner");
        if (cacheId == null || !cacheId.endsWith(".nbt") || cacheId.contains("/") || cacheId.contains("\\"))
            throw new IllegalArgumentException("Invalid schematic file");
        Path ownerRoot = root.resolve("build_cache").resolve(owner).normalize();
        Path target = ownerRoot.resolve(cacheId).normalize();
        // After normalizing, the file must still lie inside the owner folder, as a second guard on
        // the name.
        if (!target.startsWith(ownerRoot)) throw new IllegalArgumentException("Invalid schematic path");
        return target;
    }

    public static Path writeBuildCache(MinecraftServer server, String owner, String cacheId, CompoundTag nbt)
            throws IOException {
        Path target = buildCachePath(root(server), owner, cacheId);
        Files.createDirectories(target.getParent());
        // The temp file sits in the target folder, so the move stays on the same file system.
        Path temp = Files.createTempFile(target.getParent(), ".build-", ".tmp");
        try {
            NbtIo.writeCompressed(nbt, temp);
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException firstFailure) {
                // Fall back to a non-atomic replace when the atomic move fails.
                if (!Files.exists(temp)) throw firstFailure;
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file is gone, so this only removes a leftover from
            // a failed write.
            try { Files.deleteIfExists(temp); } catch (IOException ignored) {}
        }
        // Recorded after the move, so the size and modification time match the final file.
        remember(target, nbt);
        return target;
    }

    public static CompoundTag readBuildCache(MinecraftServer server, String owner, String cacheId)
            throws IOException {
        Path target = buildCachePath(root(server), owner, cacheId);
        // A missing file returns null and leaves the cache untouched.
        if (!Files.isRegularFile(target)) return null;
        CompoundTag hot = hot(target);
        if (hot != null) return hot;
        CompoundTag loaded = NbtIo.readCompressed(
                target, NbtAccounter.create(MAX_NBT_BYTES));
        remember(target, loaded);
        return loaded;
    }

    private static CompoundTag hot(Path target) throws IOException {
        CacheEntry entry = HOT.get(target);
        if (entry == null) return null;
        CompoundTag tag = entry.tag().get();
        if (tag == null) {
            // Two-argument remove drops only this exact entry, so a newer entry stored in the
            // meantime is kept.
            HOT.remove(target, entry);
            return null;
        }
        // If the file has vanished since the check, these calls throw IOException to the caller.
        long size = Files.size(target);
        long modified = Files.getLastModifiedTime(target).toMillis();
        if (size != entry.size() || modified != entry.modified()) {
            HOT.remove(target, entry);
            return null;
        }
        return tag;
    }

    private static void remember(Path target, CompoundTag nbt) throws IOException {
        HOT.put(target, new CacheEntry(Files.size(target),
                Files.getLastModifiedTime(target).toMillis(),
                new SoftReference<>(nbt)));
        // Evict arbitrary entries until the cache is back within its bound.
        if (HOT.size() > MAX_CACHE_ENTRIES) {
            // Iteration order is arbitrary, so the entry just added may be the one evicted.
            Iterator<Path> iterator = HOT.keySet().iterator();
            while (HOT.size() > MAX_CACHE_ENTRIES && iterator.hasNext()) {
                HOT.remove(iterator.next());
            }
        }
    }

    /**
     * Example: "  My Cool Build!! " is trimmed and lowercased, each run of other characters
     * becomes "_", giving "my_cool_build_". The result is cut to 48 characters.
     */
    public static String sanitizeName(String value) {
        String name = value == null ? "schematic"
                : value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "_")
                .replaceAll("_+", "_");
        // For example, an empty or all-space input ends up blank and falls back to "schematic".
        if (name.isBlank()) name = "schematic";
        return name.length() > 48 ? name.substring(0, 48) : name;
    }

    public static Path writeAtomic(
            MinecraftServer server, UUID owner, String fileName,
            CompoundTag nbt) throws IOException {
        Path directory = root(server).resolve(owner.toString()).normalize();
        Files.createDirectories(directory);
        Path target = directory.resolve(fileName).normalize();
        // fileName is otherwise unchecked, so a name like "../x" is caught here and raised as
        // IOException.
        if (!target.startsWith(directory)) throw new IOException("Invalid schematic path");
        Path temp = Files.createTempFile(directory, ".write-", ".tmp");
        try {
            NbtIo.writeCompressed(nbt, temp);
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException firstFailure) {
                // Fall back to a non-atomic replace when the atomic move fails.
                if (!Files.exists(temp)) throw firstFailure;
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            try { Files.deleteIfExists(temp); } catch (IOException ignored) {}
        }
        return target;
    }
}
