/*
 * Derives a schematic file name from a session id: an index at or below zero gives "id.nbt", any
 * other gives "id.sable_build.nbt".
 */
package dev.evletia.sableschematics.compat;

public final class SchematicNaming {
    private SchematicNaming() {
    }

    public static String buildFileName(String sessionId, int buildIndex) {
        if (buildIndex <= 0) {
            return sessionId + ".nbt";
        }
        return sessionId + ".sable_build.nbt";
    }
}
