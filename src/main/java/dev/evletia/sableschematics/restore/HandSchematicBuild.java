/*
 * Instantly assembles a positioned Sable schematic for a Creative player, reaching game, Create
 * and mod classes only through the reflective call helper. build first checks that the held stack
 * and the positioned item name the same file and owner, then the creative, Sable, deployed and
 * anchor gate, operator rights and a loaded anchor chunk. It copies the held stack, copies over
 * the positioned anchor, rotation and mirror, hydrates restore metadata, reads the master NBT file
 * under the schematic storage root and passes it to ship reassembly. Each refusal or failure sends
 * a chat message and returns 0; success returns 1.
 */
package dev.evletia.sableschematics.restore;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Creative-only instant build of a held, deployed Sable schematic.
 * Runs only when the held item matches the schematic being positioned.
 */
public final class HandSchematicBuild {
    private HandSchematicBuild() {}

    /**
     * Finds a method by name and argument count, searching public methods first and then declared
     * ones up the superclass chain, and invokes the first whose parameters accept the arguments. A
     * Class target means a static call with a null receiver.
     */
    public static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        List<Method> methods = new ArrayList<>(Arrays.asList(type.getMethods()));
        for (Class<?> current = type; current != null; current = current.getSuperclass()) methods.addAll(Arrays.asList(current.getDeclaredMethods()));
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean match = true;
            for (int i = 0; i < types.length; i++) {
                // Primitive boolean, int and long parameters are checked against their wrapper
                // types, because the varargs array holds only boxed values.
                Class<?> required = types[i] == boolean.class ? Boolean.class : types[i] == int.class ? Integer.class : types[i] == long.class ? Long.class : types[i];
                // A null argument is rejected for any primitive parameter and accepted for any
                // reference parameter.
                if (args[i] == null ? types[i].isPrimitive() : !required.isInstance(args[i])) { match = false; break; }
            }
            // setAccessible lets private methods found through getDeclaredMethods be invoked.
            if (match) { m.setAccessible(true); return m.invoke(target instanceof Class<?> ? null : target, args); }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Reads a public static field of Create's data component holder; the result is the key passed
     * to the stack's get and set.
     */
    private static Object component(String field) throws Exception { return Class.forName("com.simibubi.create.AllDataComponents").getField(field).get(null); }
    private static Object data(Object stack, String field) throws Exception { return call(stack, "get", component(field)); }
    public static boolean allowed(boolean creative, boolean sable, boolean deployed, boolean hasAnchor) { return creative && sable && deployed && hasAnchor; }
    /**
     * All four gate values are read from the held stack, not from the positioned item.
     */
    private static boolean ready(Object player, Object selected) throws Exception {
        return allowed(Boolean.TRUE.equals(call(player, "isCreative")),
            Boolean.TRUE.equals(call(Class.forName("dev.evletia.sableschematics.restore.RestoreMetadata"), "isSableBuild", selected)),
            Boolean.TRUE.equals(data(selected, "SCHEMATIC_DEPLOYED")), data(selected, "SCHEMATIC_ANCHOR") != null);
    }
    private static void message(Object player, String text) throws Exception {
        call(player, "displayClientMessage", call(Class.forName("net.minecraft.network.chat.Component"), "literal", text), false);
    }

    public static int build(Object player, Object currentSchematicItem) {
        try {
            Object selected = call(player, "getMainHandItem");
            // Example: both items naming the same file but different owners still fail here, so
            // building never uses a different held schematic.
            if (!Objects.equals(data(selected, "SCHEMATIC_FILE"), data(currentSchematicItem, "SCHEMATIC_FILE"))
             || !Objects.equals(data(selected, "SCHEMATIC_OWNER"), data(currentSchematicItem, "SCHEMATIC_OWNER"))) {
                message(player, "Hold the same schematic you are positioning."); return 0;
            }
            if (!ready(player, selected)) {
                message(player, "Hold a deployed Sable schematic in Creative mode. Place its hologram first."); return 0;
            }
            // Checked after the Creative gate so players failing both see the Creative message
            // first.
            if (!Boolean.TRUE.equals(call(player, "canUseGameMasterBlocks"))) {
                message(player, "Instant Sable assembly requires Creative mode and operator permissions."); return 0;
            }
            Object level = call(player, "serverLevel");
            // The anchor is read again from the positioned item, since that item's placement is
            // the one built.
            Object anchor = data(currentSchematicItem, "SCHEMATIC_ANCHOR");
            if (anchor == null) { message(player, "Position the schematic before clicking Build."); return 0; }
            if (!Boolean.TRUE.equals(call(level, "hasChunkAt", anchor))) {
                message(player, "The hologram anchor is not in a loaded chunk. Move closer first."); return 0;
            }
            // Works on a copy so the held stack only gains the positioned transform through
            // workingItem, not directly.
            Object workingItem = call(selected, "copy");
            // Fields the positioned item lacks keep whatever value the copied held stack already
            // had.
            for (String field : new String[] {"SCHEMATIC_ANCHOR", "SCHEMATIC_ROTATION", "SCHEMATIC_MIRROR"}) {
                Object value = data(currentSchematicItem, field); if (value != null) call(workingItem, "set", component(field), value);
            }
            call(Class.forName("dev.evletia.sableschematics.restore.RestoreMetadata"), "hydrate", level, workingItem);
            // The master file name is taken from the hydrated copy's stored data; a blank name
            // means no uploaded restore data.
            String master = (String) call(call(Class.forName("dev.evletia.sableschematics.item.SableSchematicData"), "read", workingItem), "getString", "sable_master");
            if (master.isBlank()) { message(player, "Schematic restore data is missing. Upload it through the schematic table first."); return 0; }
            Path root = ((Path) call(Class.forName("dev.evletia.sableschematics.storage.SchematicFiles"), "root", call(level, "getServer"))).toAbsolutePath().normalize();
            // Normalizing after resolve collapses ".." segments, so a name like "../x.nbt" ends
            // outside root and fails the startsWith test.
            Path source = root.resolve(master).normalize();
            if (!source.startsWith(root) || !Files.isRegularFile(source)) throw new IllegalArgumentException("Missing or invalid master file");
            // Read quota of 1024 × 1024 × 1024 = 1,073,741,824.
            Object accounter = call(Class.forName("net.minecraft.nbt.NbtAccounter"), "create", 1024L * 1024L * 1024L);
            Object compound = call(Class.forName("net.minecraft.nbt.NbtIo"), "readCompressed", source, accounter);
            // Consume the hologram before reassembly starts.
            call(selected, "set", component("SCHEMATIC_DEPLOYED"), false);
            call(Class.forName("dev.evletia.sableschematics.restore.PostBuildRestorer"), "reassembleShips", level, workingItem, compound);
            message(player, "Schematic build request finished. Check the placed build; restore details are in the log.");
            return 1;
        } catch (Exception e) {
            System.err.println("[Sable Schematics] Hand build failed: " + e);
            e.printStackTrace();
            try {
                if (player != null) message(player, "Build failed. Check the game log before trying again; placement may be partial.");
            } catch (Exception ignored) {}
            return 0;
        }
    }
}
