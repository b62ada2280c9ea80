package dev.evletia.sableschematics.storage;

/** Chooses the NBT accounting limit needed by a schematic package. */
public final class SableNbtBudget {
    /**
     * 1 GiB, that is 1,073,741,824 bytes.
     */
    private static final long SABLE_LIMIT = 1024L * 1024L * 1024L;

    private SableNbtBudget() {}

    /** Sable build files get at least a 1 GiB budget; other files keep the
     *  standard limit.
     */
    public static long forFile(String fileName, long standardLimit) {
        // The suffix match is case-sensitive, and a standard limit above 1 GiB is kept.
        return fileName != null && fileName.endsWith(".sable_build.nbt")
                ? Math.max(standardLimit, SABLE_LIMIT)
                : standardLimit;
    }

    /** Reads the Create schematic file component reflectively and picks the
     *  budget for that file; falls back to the standard limit on failure.
     */
    public static long forItem(Object stack, long standardLimit) {
        if (stack == null) return standardLimit;
        try {
            Object key = Class.forName("com.simibubi.create.AllDataComponents")
                    .getField("SCHEMATIC_FILE").get(null);
            Class<?> component = Class.forName("net.minecraft.core.component.DataComponentType");
            Object value = stack.getClass()
                    .getMethod("get", component).invoke(stack, key);
            // A missing or non-String component falls back to the standard limit.
            return forFile(value instanceof String file ? file : null, standardLimit);
        } catch (ReflectiveOperationException e) {
            System.err.println("[Sable Schematics] Unable to select schematic NBT budget: " + e);
            return standardLimit;
        }
    }
}
