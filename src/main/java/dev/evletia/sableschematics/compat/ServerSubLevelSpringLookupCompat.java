package dev.evletia.sableschematics.compat;

import dev.evletia.sableschematics.restore.HandSchematicBuild;

/**
 * Looks up a spring's block entity in the level of a freshly assembled sub-level.
 */
public final class ServerSubLevelSpringLookupCompat {
    private ServerSubLevelSpringLookupCompat() {
    }

    /**
     * Reached by reflection, so no Sable or Minecraft class is linked. Any failure gives null.
     */
    public static Object getBlockEntity(Object subLevel, Object pos) {
        try {
            Object level = HandSchematicBuild.call(subLevel, "getLevel");
            return level == null ? null : HandSchematicBuild.call(level, "getBlockEntity", pos);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
