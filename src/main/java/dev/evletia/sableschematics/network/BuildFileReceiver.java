/*
 * Reassembles build-file slices into a complete .nbt file under Create's schematics folder. Slices
 * are grouped by transfer id in a shared map, and accept is synchronized to guard it. Once every
 * index has arrived, the parts are joined in index order and written through a temporary file. The
 * entry is removed whether or not the write succeeds.
 */
package dev.evletia.sableschematics.network;

import com.simibubi.create.foundation.utility.CreatePaths;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BuildFileReceiver {
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private BuildFileReceiver() {}

    public static synchronized void accept(BuildChunkPayload payload) {
        // Drops slices whose count is non-positive or above 4096, or whose index lies outside
        // 0..total-1.
        if (payload.total() <= 0 || payload.total() > 4096 || payload.index() < 0 || payload.index() >= payload.total()) return;
        String relative = payload.fileName().replace('\\', '/');
        // Early filter on the raw name; write checks the normalized path again.
        if (relative.contains("../") || relative.startsWith("/") || !relative.endsWith(".nbt")) return;
        var pending = PENDING.computeIfAbsent(payload.transferId(), ignored -> new Pending(relative, payload.total()));
        // A later slice whose name or count differs from the first slice cancels the whole
        // transfer.
        if (!pending.fileName.equals(relative) || pending.parts.length != payload.total()) { PENDING.remove(payload.transferId()); return; }
        // Duplicate slices are ignored, so received counts distinct indices only.
        if (pending.parts[payload.index()] == null) { pending.parts[payload.index()] = payload.bytes(); pending.received++; }
        if (pending.received == pending.parts.length) {
            try { write(pending); } catch (IOException error) { System.err.println("[Sable Schematics] Could not save received schematic " + relative + ": " + error); } finally { PENDING.remove(payload.transferId()); }
        }
    }

    private static void write(Pending pending) throws IOException {
        Files.createDirectories(CreatePaths.SCHEMATICS_DIR);
        Path target = CreatePaths.SCHEMATICS_DIR.resolve(pending.fileName).normalize();
        // Rejects names that normalize to a location outside the schematics folder.
        if (!target.startsWith(CreatePaths.SCHEMATICS_DIR)) throw new IOException("Invalid schematic path");
        var bytes = new ByteArrayOutputStream();
        for (byte[] part : pending.parts) bytes.write(part);
        Path temporary = Files.createTempFile(CreatePaths.SCHEMATICS_DIR, ".sable-", ".tmp");
        Files.write(temporary, bytes.toByteArray());
        try {
            // If the atomic move throws an IOException, the move is retried as a plain replacing
            // move.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static final class Pending { final String fileName; final byte[][] parts; int received; Pending(String fileName, int total) { this.fileName = fileName; parts = new byte[total][]; } }
}
