/*
 * Reports whether a debug context's level is a schematic preview world by getting the level
 * through reflection and checking its class chain for the SchematicLevel class name; a null level
 * gives false, and a reflection failure throws IllegalStateException.
 */
package dev.evletia.sableschematics.compat;

public final class PreviewWorldCompat {

    private PreviewWorldCompat() {}

    public static boolean isPreview(final Object debugContext) {
        try {
            final Object level = debugContext.getClass().getMethod("getLevel")
                    .invoke(debugContext);
            if (level == null)
                return false;
            for (Class<?> type = level.getClass(); type != null; type = type.getSuperclass())
                if (type.getName().equals("net.createmod.catnip.levelWrappers.SchematicLevel"))
                    return true;
            return false;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot identify fluid-interface preview world", e);
        }
    }
}
