/*
 * Saves the spring connections found in a multi-ship schematic tag, then relinks the springs once
 * the ships have been rebuilt as new sub-levels. All game types are reached through reflection,
 * using name-based method lookup with runtime argument checks. Capture runs alone. Restore needs a
 * fixed call order on one thread: beginRestore loads the stored links into a thread-local context,
 * registerAssembled records each rebuilt ship's placement frame, and finishRestore resolves both
 * ends of every link and sets the spring partners. The capture and restore-setup methods catch and
 * log every failure instead of throwing it, as do per-ship mapping and per-link restore.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SpringDirectBridge {
   /**
    * Tag key where capture writes the link list and beginRestore reads it back.
    */
   private static final String KEY = "sable_schematics_spring_connections";
   /**
    * Holds the state for one restore on the current thread. It is set by beginRestore and read by
    * registerAssembled. finishRestore takes it and clears it.
    */
   private static final ThreadLocal<RestoreContext> RESTORE = new ThreadLocal<>();

   private SpringDirectBridge() {
   }

   public static void capture(Object tag, Object ships) {
      try {
         if (tag == null || !(ships instanceof Iterable)) {
            return;
         }

         // Maps each live ship's UUID to its plot's minimum corner. Goal positions are stored in
         // plot coordinates, so this corner turns them into ship-local offsets.
         Map<UUID, int[]> plotMins = new HashMap<>();

         for (Object ship : (Iterable) ships) {
            if (ship != null) {
               Object shipRef = field(ship, "ship");
               Object plotMin = field(ship, "plotMin");
               // If two ships share a UUID, the later one replaces the earlier entry.
               plotMins.put((UUID) call(shipRef, "getUniqueId"), xyz(plotMin));
            }
         }

         Object shipList = call(tag, "getList", "ships", 10);
         Object links = Class.forName("net.minecraft.nbt.ListTag").getConstructor().newInstance();
         Set<String> dedupe = new HashSet<>();
         int captured = 0;
         int shipCount = intCall(shipList, "size");

         for (int s = 0; s < shipCount; s++) {
            Object shipTag = call(shipList, "getCompound", s);
            UUID source = (UUID) call(shipTag, "getUUID", "source_uuid");
            // Ship entries whose source UUID is not among the live ships are skipped whole.
            int[] sourcePlot = plotMins.get(source);
            if (sourcePlot != null) {
               Object template = call(shipTag, "getCompound", "template");
               Object blocks = call(template, "getList", "blocks", 10);
               int blockCount = intCall(blocks, "size");

               for (int i = 0; i < blockCount; i++) {
                  Object info = call(blocks, "getCompound", i);
                  // Only template blocks that carry a compound NBT tag (type 10) can be springs.
                  if (boolCall(info, "contains", "nbt", 10)) {
                     Object blockNbt = call(info, "getCompound", "nbt");
                     // A spring counts only if its id matches and it has a long (type 4) Goal
                     // position.
                     if ("simulated:spring".equals(String.valueOf(call(blockNbt, "getString", "id")))
                        && boolCall(blockNbt, "contains", "Goal", 4)) {
                        int[] aLocal = intList(call(info, "getList", "pos", 3));
                        boolean cross = boolCall(blockNbt, "hasUUID", "GoalSubLevel");
                        // A GoalSubLevel UUID means the other end sits on another ship; without
                        // it, both ends are on the source ship.
                        UUID bShip = cross ? (UUID)call(blockNbt, "getUUID", "GoalSubLevel") : source;
                        int[] bPlot = plotMins.get(bShip);
                        // Links whose goal ship was not captured are dropped.
                        if (bPlot != null) {
                           // Goal is a packed world position on the goal ship's plot. Subtracting
                           // that plot's minimum corner gives a local offset; for example, goal
                           // (130,70,40) with plot min (128,64,32) gives (2,6,8).
                           int[] bGlobal = unpack(((Number)call(blockNbt, "getLong", "Goal")).longValue());
                           int[] bLocal = new int[]{bGlobal[0] - bPlot[0], bGlobal[1] - bPlot[1], bGlobal[2] - bPlot[2]};
                           String aKey = endpoint(source, aLocal);
                           String bKey = endpoint(bShip, bLocal);
                           // order-independent key so both ends of a spring are stored once
                           String key = aKey.compareTo(bKey) <= 0 ? aKey + "|" + bKey : bKey + "|" + aKey;
                           // Each spring stores its partner as its goal, so the pair shows up
                           // twice, once from each end. Only the first sighting is kept.
                           if (dedupe.add(key)) {
                              Object link = Class.forName("net.minecraft.nbt.CompoundTag").getConstructor().newInstance();
                              call(link, "putUUID", "a_ship", source);
                              call(link, "putIntArray", "a_local", aLocal);
                              call(link, "putUUID", "b_ship", bShip);
                              call(link, "putIntArray", "b_local", bLocal);
                              call(link, "putBoolean", "cross_sublevel", cross);
                              add(links, link);
                              captured++;
                           }
                        }
                     }
                  }
               }
            }
         }

         // Written last, and written even when empty. A failure earlier therefore leaves the tag
         // without a new list.
         call(tag, "put", KEY, links);
         System.out.println("[Sable Schematics] Direct spring capture connections=" + captured);
      } catch (Throwable e) {
         System.err.println("[Sable Schematics] Direct spring capture failed: " + root(e));
         e.printStackTrace(System.err);
      }
   }

   public static void beginRestore(Object tag) {
      try {
         RestoreContext context = new RestoreContext();
         // Without a stored list (type 9), an empty context is still installed. Frames then still
         // register, and finishRestore does nothing.
         if (tag != null && boolCall(tag, "contains", KEY, 9)) {
            Object links = call(tag, "getList", KEY, 10);
            int linkCount = intCall(links, "size");

            for (int i = 0; i < linkCount; i++) {
               Object link = call(links, "getCompound", i);
               context.connections
                  .add(
                     new Connection(
                        (UUID)call(link, "getUUID", "a_ship"),
                        intArray(call(link, "getIntArray", "a_local")),
                        (UUID)call(link, "getUUID", "b_ship"),
                        intArray(call(link, "getIntArray", "b_local")),
                        boolCall(link, "getBoolean", "cross_sublevel")
                     )
                  );
            }
         }

         RESTORE.set(context);
         System.out.println("[Sable Schematics] Direct spring restore queued=" + context.connections.size());
      } catch (Throwable e) {
         // No context is left on failure, so registerAssembled and finishRestore become no-ops on
         // this thread.
         RESTORE.remove();
         System.err.println("[Sable Schematics] Direct spring restore setup failed: " + root(e));
      }
   }

   public static void registerAssembled(Object tag, Object subLevel, Object schematicAnchor, Object settings, Object assemblyAnchor) {
      // Does nothing unless beginRestore ran on this thread and every argument is present.
      RestoreContext context = RESTORE.get();
      if (context != null && tag != null && subLevel != null && schematicAnchor != null && settings != null && assemblyAnchor != null) {
         try {
            UUID source = (UUID)call(tag, "getUUID", "source_uuid");
            UUID fresh = (UUID)call(subLevel, "getUniqueId");
            Object plot = call(subLevel, "getPlot");
            Object center = call(plot, "getCenterBlock");
            int[] buildOffset = intArray(call(tag, "getIntArray", "build_offset"));
            // A missing or short build_offset (intArray yields an empty array) falls back to no
            // offset.
            if (buildOffset.length < 3) {
               buildOffset = new int[]{0, 0, 0};
            }

            // Keyed by the ship's original source UUID, which is the UUID the stored links use.
            // The frame also keeps the new sub-level UUID for cross-ship partners.
            context.frames
               .put(
                  source,
                  new Frame(subLevel, fresh, xyz(center), xyz(schematicAnchor), settings, xyz(assemblyAnchor), buildOffset)
               );
            System.out.println(
               "[Sable Schematics] Direct spring mapped ship "
                  + source
                  + " -> "
                  + fresh
                  + " plotCenter="
                  + Arrays.toString(xyz(center))
                  + " assemblyAnchor="
                  + Arrays.toString(xyz(assemblyAnchor))
            );
         } catch (Throwable e) {
            System.err.println("[Sable Schematics] Direct spring ship mapping failed: " + root(e));
         }
      }
   }

   public static void finishRestore(Object level) {
      RestoreContext context = RESTORE.get();
      // Cleared before the links are processed, so a later restore on this thread starts fresh.
      RESTORE.remove();
      if (context != null && !context.connections.isEmpty()) {
         int restored = 0;
         int failed = 0;

         for (Connection connection : context.connections) {
            try {
               Frame a = context.frames.get(connection.aShip);
               Frame b = context.frames.get(connection.bShip);
               // Both ships must have been registered. Otherwise the link counts as missing.
               if (a != null && b != null) {
                  Object aPos = restoredPos(a, connection.aLocal);
                  Object bPos = restoredPos(b, connection.bLocal);
                  Object aBe = blockEntity(a.subLevel, level, aPos);
                  Object bBe = blockEntity(b.subLevel, level, bPos);
                  // Cross-ship springs get the partner's new sub-level UUID, because the old UUIDs
                  // no longer exist; same-ship springs get null. If side a fails, the link counts
                  // as missing and side b is not touched.
                  if (!setPartner(aBe, bPos, connection.cross ? b.freshUuid : null)) {
                     failed++;
                     continue;
                  }

                  // The link counts as restored once side a succeeds, whatever side b returns.
                  setPartner(bBe, aPos, connection.cross ? a.freshUuid : null);
                  restored++;
                  continue;
               }

               failed++;
            } catch (Throwable e) {
               failed++;
               System.err.println("[Sable Schematics] Direct spring link restore failed: " + root(e));
            }
         }

         System.out.println("[Sable Schematics] Direct spring restore complete restored=" + restored + " missing=" + failed);
      }
   }

   private static boolean setPartner(Object blockEntity, Object pos, UUID uuid) throws Exception {
      if (blockEntity == null) {
         return false;
      } else {
         // Passing a null uuid matches any non-primitive second parameter during lookup.
         Method method = findMethod(blockEntity.getClass(), "setPartnerPos", 2, pos, uuid);
         if (method == null) {
            return false;
         } else {
            method.setAccessible(true);
            method.invoke(blockEntity, pos, uuid);
            return true;
         }
      }
   }

   private static Object blockEntity(Object subLevel, Object level, Object pos) {
      // The sub-level lookup is done by ServerSubLevelSpringLookupCompat, using the sub-level and
      // position.
      return ServerSubLevelSpringLookupCompat.getBlockEntity(subLevel, pos);
   }

   /**
    * Maps a schematic-local block to its position on the rebuilt plot. It adds the build offset,
    * applies the placement transform, adds the schematic anchor, then moves by plotCenter minus
    * assemblyAnchor. For example, offset (1,0,2) plus local (3,4,5) gives (4,4,7); under an
    * identity transform, anchor (100,64,200) makes (104,68,207); with plotCenter (0,64,0) and
    * assemblyAnchor (100,60,200), the result is (4,72,7).
    */
   private static Object restoredPos(Frame frame, int[] local) throws Exception {
      int bx = frame.buildOffset[0] + local[0];
      int by = frame.buildOffset[1] + local[1];
      int bz = frame.buildOffset[2] + local[2];
      Object source = blockPos(bx, by, bz);
      Object relative = calculateRelativePosition(frame.settings, source);
      int[] rel = xyz(relative);
      int rx = frame.schematicAnchor[0] + rel[0];
      int ry = frame.schematicAnchor[1] + rel[1];
      int rz = frame.schematicAnchor[2] + rel[2];
      return blockPos(frame.plotCenter[0] + rx - frame.assemblyAnchor[0], frame.plotCenter[1] + ry - frame.assemblyAnchor[1], frame.plotCenter[2] + rz - frame.assemblyAnchor[2]);
   }

   private static Object calculateRelativePosition(Object settings, Object pos) throws Exception {
      // Picks the static two-argument overload whose parameter types accept the runtime settings
      // and position. It throws if none does.
      Class<?> template = Class.forName("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate");

      for (Method method : template.getDeclaredMethods()) {
         if (method.getName().equals("calculateRelativePosition")
            && Modifier.isStatic(method.getModifiers())
            && method.getParameterCount() == 2) {
            Class<?>[] params = method.getParameterTypes();
            if (params[0].isAssignableFrom(settings.getClass()) && params[1].isAssignableFrom(pos.getClass())) {
               method.setAccessible(true);
               return method.invoke(null, settings, pos);
            }
         }
      }

      throw new NoSuchMethodException("StructureTemplate.calculateRelativePosition");
   }

   private static Object blockPos(int x, int y, int z) throws Exception {
      Class<?> type = Class.forName("net.minecraft.core.BlockPos");
      return type.getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
   }

   // decodes a packed block position: x in the top 26 bits, z in the next 26, y in the low 12
   private static int[] unpack(long packed) {
      // For example, (5L<<38)|(7L<<12)|3 unpacks to x=5, y=3, z=7. The arithmetic shifts
      // sign-extend each field, so negative coordinates survive.
      return new int[]{(int)(packed >> 38), (int)(packed << 52 >> 52), (int)(packed << 26 >> 38)};
   }

   /**
    * Builds text like "uuid:2,6,8". Two endpoints are equal only when both the ship and the offset
    * match.
    */
   private static String endpoint(UUID ship, int[] local) {
      return ship + ":" + local[0] + "," + local[1] + "," + local[2];
   }

   private static int[] intList(Object list) throws Exception {
      // Reads the first three entries of an int list tag as x, y, z.
      return new int[]{intCall(list, "getInt", 0), intCall(list, "getInt", 1), intCall(list, "getInt", 2)};
   }

   private static int[] intArray(Object value) {
      // Any non-int[] value, including null, becomes an empty array, which callers must handle.
      return value instanceof int[] values ? values : new int[0];
   }

   private static int[] xyz(Object pos) throws Exception {
      return new int[]{intCall(pos, "getX"), intCall(pos, "getY"), intCall(pos, "getZ")};
   }

   private static Object field(Object target, String name) throws Exception {
      // Looks only at fields declared on the runtime class itself, not at inherited ones.
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
   }

   private static void add(Object list, Object value) throws Exception {
      Method method = findMethod(list.getClass(), "add", 1, value);
      if (method == null) {
         throw new NoSuchMethodException("ListTag.add");
      } else {
         method.setAccessible(true);
         method.invoke(list, value);
      }
   }

   private static boolean boolCall(Object target, String name, Object... args) throws Exception {
      // A null or non-Boolean result counts as false.
      return Boolean.TRUE.equals(call(target, name, args));
   }

   private static int intCall(Object target, String name, Object... args) throws Exception {
      // The result must be a Number. A null result fails with an exception.
      return ((Number)call(target, name, args)).intValue();
   }

   private static Object tryCall(Object target, String name, Object... args) {
      try {
         return call(target, name, args);
      } catch (Throwable e) {
         return null;
      }
   }

   private static Object call(Object target, String name, Object... args) throws Exception {
      if (target == null) {
         throw new NullPointerException(name + " target");
      } else {
         // The argument count picks the arity. Varargs box primitives, so findMethod checks
         // arguments against wrapped parameter types.
         Method method = findMethod(target.getClass(), name, args.length, args);
         if (method == null) {
            throw new NoSuchMethodException(target.getClass() + "." + name);
         } else {
            method.setAccessible(true);

            try {
               return method.invoke(target, args);
            } catch (InvocationTargetException e) {
               Throwable cause = e.getCause();
               if (cause instanceof Exception) {
                  throw (Exception)cause;
               } else if (cause instanceof Error) {
                  throw (Error)cause;
               } else {
                  throw e;
               }
            }
         }
      }
   }

   /**
    * Walks from the runtime class up through its superclasses, checking declared methods,
    * including private ones. A candidate must match the name, the arity and every non-null
    * argument's type. The first match found is returned.
    */
   private static Method findMethod(Class<?> cls, String name, int count, Object... args) {
      for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
         for (Method method : c.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
               Class<?>[] params = method.getParameterTypes();
               boolean ok = true;

               for (int i = 0; i < count; i++) {
                  // A null argument fits any reference parameter but no primitive one.
                  if (args[i] == null) {
                     if (params[i].isPrimitive()) {
                        ok = false;
                        break;
                     }
                  } else if (!wrap(params[i]).isAssignableFrom(args[i].getClass())) {
                     ok = false;
                     break;
                  }
               }

               if (ok) {
                  return method;
               }
            }
         }
      }

      // fall back to any public method with the right name and arity
      for (Method method : cls.getMethods()) {
         if (method.getName().equals(name) && method.getParameterCount() == count) {
            return method;
         }
      }

      return null;
   }

   /**
    * Boxes a primitive parameter type so it can be compared with boxed arguments. For example,
    * getCompound(int) called with an Integer matches because wrap(int) is Integer.
    */
   private static Class<?> wrap(Class<?> type) {
      if (!type.isPrimitive()) {
         return type;
      } else if (type == int.class) {
         return Integer.class;
      } else if (type == long.class) {
         return Long.class;
      } else if (type == boolean.class) {
         return Boolean.class;
      } else if (type == double.class) {
         return Double.class;
      } else if (type == float.class) {
         return Float.class;
      } else if (type == short.class) {
         return Short.class;
      } else if (type == byte.class) {
         return Byte.class;
      } else {
         return type == char.class ? Character.class : type;
      }
   }

   /**
    * Follows the cause chain to the deepest throwable, so log lines show the underlying error.
    */
   private static String root(Throwable throwable) {
      Throwable current = throwable;

      while (current.getCause() != null) {
         current = current.getCause();
      }

      return String.valueOf(current);
   }

   /**
    * One stored spring link. Each end is a source ship UUID plus a local block offset, and cross
    * marks a link between two ships.
    */
   private record Connection(UUID aShip, int[] aLocal, UUID bShip, int[] bLocal, boolean cross) {
   }

   /**
    * Placement data for one rebuilt ship, which restoredPos needs to turn stored offsets into plot
    * positions.
    */
   private record Frame(Object subLevel, UUID freshUuid, int[] plotCenter, int[] schematicAnchor, Object settings, int[] assemblyAnchor, int[] buildOffset) {
   }

   private static final class RestoreContext {
      /**
       * Filled by beginRestore and read-only afterwards.
       */
      final List<Connection> connections = new ArrayList<>();
      /**
       * Filled by registerAssembled and keyed by the ship's original source UUID.
       */
      final Map<UUID, Frame> frames = new HashMap<>();
   }
}
