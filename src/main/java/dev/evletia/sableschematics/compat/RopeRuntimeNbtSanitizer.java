package dev.evletia.sableschematics.compat;

import dev.evletia.sableschematics.restore.HandSchematicBuild;

import java.util.Set;

/**
 * Removes the runtime strand data of Simulated rope winches and connectors from a structure
 * template, so that Photomancy can rebuild the strands for the new ship.
 */
public final class RopeRuntimeNbtSanitizer {
    private static final int TAG_COMPOUND = 10;
    private static final Set<String> ROPE_IDS = Set.of("simulated:rope_winch", "simulated:rope_connector");

    private RopeRuntimeNbtSanitizer() {
    }

    /**
     * The same blueprint API classes that PhotomancySidecarBridge checks before it runs.
     */
    public static boolean photomancyAvailable() {
        return PhotomancySidecarBridge.available();
    }

    /**
     * Edits the template in place and returns how many rope block entities lost at least one key.
     * It returns 0 on a null template or any failure, but removals made before a failure remain.
     */
    public static int sanitizeTemplate(Object template) {
        if (template == null) {
            return 0;
        }
        try {
            Object blocks = HandSchematicBuild.call(template, "getList", "blocks", TAG_COMPOUND);
            int changed = 0;
            int size = ((Number) HandSchematicBuild.call(blocks, "size")).intValue();
            for (int i = 0; i < size; i++) {
                Object nbt = HandSchematicBuild.call(HandSchematicBuild.call(blocks, "getCompound", i), "getCompound", "nbt");
                if (!ROPE_IDS.contains(String.valueOf(HandSchematicBuild.call(nbt, "getString", "id")))) {
                    continue;
                }
                boolean removed = false;
                for (String key : new String[]{"Strand", "HasRopeAttached", "OwnStrand"}) {
                    if (Boolean.TRUE.equals(HandSchematicBuild.call(nbt, "contains", key))) {
                        HandSchematicBuild.call(nbt, "remove", key);
                        removed = true;
                    }
                }
                if (removed) {
                    changed++;
                }
            }
            return changed;
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[Sable Schematics] Rope runtime NBT sanitizer skipped: " + e);
            return 0;
        }
    }
}
