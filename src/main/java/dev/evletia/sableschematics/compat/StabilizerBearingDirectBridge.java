/*
 * Records the links between stabilizer bearings and their swivel plates that appear in a
 * template's block NBT, then restores those links onto ships that have already been spawned. The
 * calls run in a fixed order on one thread: begin clears the per-thread State, captureAndSanitize
 * adds one LinkRecord per linked bearing, and restoreFromActive or restore maps each record onto
 * the spawned ships and their block entities. All game objects are reached through reflection,
 * with methods matched at runtime by name and argument types.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Captures the raw links between stabilizer bearings and their swivel plates from a
 * template's block NBT, strips them through StabilizerBearingNbtSanitizer, and later
 * restores them onto the freshly spawned ships using the active spawn result.
 */
public final class StabilizerBearingDirectBridge {

    /**
     * sourceNewPlotMin is the new plot minimum of the ship whose template holds the bearing,
     * bearingLocalPos is the block's template "pos", and targetSourceUuid and oldPlatePos are the
     * bearing's SubLevelID and SwivelPlate as stored before spawning.
     */
    private record LinkRecord(int[] sourceNewPlotMin, int[] bearingLocalPos, UUID targetSourceUuid, int[] oldPlatePos) {}

    /**
     * Kept per thread, so records captured on one thread are restored only by a restore on that
     * same thread.
     */
    private static final ThreadLocal<State> STATE = new ThreadLocal<>();

    private StabilizerBearingDirectBridge() {}

    private static final class State {
        final List<LinkRecord> records = new ArrayList<>();
    }

    /**
     * Discards any records left over from an earlier capture on this thread.
     */
    public static void begin() {
        STATE.set(new State());
    }

    /**
     * Returns only the number of records this call added, not the running total held in State.
     */
    public static int captureAndSanitize(Object template, int[] sourceNewPlotMin) {
        if (template == null) return 0;
        State state = STATE.get();
        // Creates State on demand, so captures still work when begin was not called.
        if (state == null) { state = new State(); STATE.set(state); }
        int before = state.records.size();
        try {
            Object blocks = invoke(template, "getList", "blocks", 10);
            int n = ((Number) invoke(blocks, "size")).intValue();
            for (int i = 0; i < n; i++) {
                Object blockTag = invoke(blocks, "getCompound", i);
                if (!containsCompound(blockTag, "nbt")) continue;
                Object nbt = invoke(blockTag, "getCompound", "nbt");
                if (nbt == null) continue;
                String id = String.valueOf(invoke(nbt, "getString", "id")).toLowerCase(Locale.ROOT);
                // Skips any id that also contains "plate", so only the bearings themselves are
                // recorded.
                if (!id.contains("stabilizer_bearing") || id.contains("plate")) continue;
                if (!hasUuid(nbt, "SubLevelID") || !containsAny(nbt, "SwivelPlate")) continue;
                UUID target = (UUID) invoke(nbt, "getUUID", "SubLevelID");
                int[] plate = readBlockPos(nbt, "SwivelPlate");
                int[] localPos = readLocalPos(blockTag);
                // Each block needs a target UUID, a plate position and a local position; a block
                // missing any of them is dropped without logging.
                if (target == null || plate == null || localPos == null) continue;
                // copy3 stores its own copy of the caller's array, or null if that array is null
                // or shorter than 3.
                state.records.add(new LinkRecord(copy3(sourceNewPlotMin), localPos, target, plate));
            }
        } catch (Throwable t) {
            // Records added before the failure are kept, and the sanitizer below still runs.
            System.err.println("[Sable Schematics] Stabilized link capture failed: " + root(t));
        }
        // Runs after the loop because it removes the SubLevelID and SwivelPlate keys that the loop
        // reads.
        StabilizerBearingNbtSanitizer.sanitizeTemplate(template);
        return state.records.size() - before;
    }

    /** Restores the captured links using the active result held by DirectSubLevelSpawnBridge, then clears the state. */
    public static int restoreFromActive(Object level) {
        try {
            Class<?> spawner = Class.forName("dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge");
            Field f = spawner.getDeclaredField("ACTIVE");
            f.setAccessible(true);
            // Reads the static ACTIVE field and calls get() on it to obtain the spawn result that
            // is passed to restore.
            return restore(level, invoke(f.get(null), "get"));
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Stabilized direct restore failed: " + root(t));
            return 0;
        } finally {
            // Clears the records whether or not the restore succeeded, so they are never applied a
            // second time.
            STATE.remove();
        }
    }

    /**
     * Unlike restoreFromActive, this leaves State in place after it runs.
     */
    public static int restore(Object level, Object result) {
        State state = STATE.get();
        if (state == null || state.records.isEmpty() || level == null || result == null) return 0;
        int restored = 0;
        try {
            @SuppressWarnings("unchecked") List<Object> frames = (List<Object>) readField(result, "frames");
            @SuppressWarnings("unchecked") Map<UUID,Object> bySource = (Map<UUID,Object>) readField(result, "bySource");
            // The result must expose a frames list and a bySource map keyed by each ship's source
            // UUID.
            if (frames == null || bySource == null) return 0;
            for (LinkRecord rec : state.records) {
                // The source ship is found by comparing new plot minimums, because the record
                // stores only that minimum, while the target ship is looked up by its source UUID.
                Object source = findFrameByNewPlotMin(frames, rec.sourceNewPlotMin);
                Object target = bySource.get(rec.targetSourceUuid);
                if (source == null || target == null) {
                    System.err.println("[Sable Schematics] Stabilized link skipped: source or target ship missing from this restore");
                    continue;
                }
                int[] srcNew = int3(readField(source, "newPlotMin"));
                int[] dstOld = int3(readField(target, "oldPlotMin"));
                int[] dstNew = int3(readField(target, "newPlotMin"));
                UUID dstFresh = (UUID) readField(target, "freshUuid");
                Object dstSub = readField(target, "subLevel");
                // If any of these values cannot be read, the link is skipped without logging.
                if (srcNew == null || dstOld == null || dstNew == null || dstFresh == null || dstSub == null) continue;
                // Bearing keeps its local offset in the source ship; the plate is shifted from the old plot to the new one.
                int[] bearingPos = add(srcNew, rec.bearingLocalPos);
                // Example: with a new target plot of (100,64,200), an old target plot of (0,64,0)
                // and an old plate at (3,65,2), the plate lands at (103,65,202).
                int[] platePos = add(dstNew, sub(rec.oldPlatePos, dstOld));
                Object bePos = blockPos(bearingPos);
                Object plPos = blockPos(platePos);
                Object be = getBlockEntity(level, bePos);
                Object plate = getBlockEntity(level, plPos);
                if (be == null || plate == null) {
                    System.err.println("[Sable Schematics] Stabilized link skipped: missing bearing/plate at " + Arrays.toString(bearingPos) + " / " + Arrays.toString(platePos));
                    continue;
                }
                // These four calls throw if no matching method exists; the catch below then ends
                // the whole loop and returns only the links already restored.
                invokeCompatible(be, "setSubLevelID", dstFresh);
                invokeCompatible(be, "setPlatePos", plPos);
                invokeCompatible(plate, "setParent", be);
                invokeCompatible(be, "reattachConstraint", dstSub, true);
                // Best-effort follow-up calls: a failure here is ignored and the link still counts
                // as restored.
                tryInvoke(plate, "setChanged");
                tryInvoke(be, "setChanged");
                tryInvoke(be, "sendData");
                restored++;
            }
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Stabilized direct restore failed: " + root(t));
        }
        return restored;
    }

    /**
     * Returns the first frame whose newPlotMin equals the given array element by element, or null
     * if none matches.
     */
    private static Object findFrameByNewPlotMin(List<Object> frames, int[] newPlotMin) throws Exception {
        for (Object f : frames) {
            int[] m = int3(readField(f, "newPlotMin"));
            if (Arrays.equals(m, newPlotMin)) return f;
        }
        return null;
    }

    private static Object getBlockEntity(Object level, Object pos) throws Exception { return invokeCompatible(level, "getBlockEntity", pos); }
    private static Object blockPos(int[] p) throws Exception { return Class.forName("net.minecraft.core.BlockPos").getConstructor(int.class,int.class,int.class).newInstance(p[0],p[1],p[2]); }

    /**
     * Tries a "pos" list of at least three ints first, then falls back to an int-array "pos", and
     * returns null if both fail.
     */
    private static int[] readLocalPos(Object blockTag) throws Exception {
        try {
            Object list = invoke(blockTag, "getList", "pos", 3);
            if (((Number) invoke(list, "size")).intValue() >= 3)
                return new int[]{((Number)invoke(list,"getInt",0)).intValue(), ((Number)invoke(list,"getInt",1)).intValue(), ((Number)invoke(list,"getInt",2)).intValue()};
        } catch (Throwable ignored) {}
        try { return int3(invoke(blockTag, "getIntArray", "pos")); } catch (Throwable ignored) { return null; }
    }
    private static int[] readBlockPos(Object nbt, String key) throws Exception {
        // An int array is accepted only with exactly three entries; otherwise a compound holding
        // X, Y and Z is read.
        if (Boolean.TRUE.equals(invoke(nbt, "contains", key, 11))) { int[] a=(int[])invoke(nbt,"getIntArray",key); return a.length==3?a.clone():null; }
        if (!containsCompound(nbt,key)) return null;
        Object c = invoke(nbt,"getCompound",key);
        for (String s : new String[]{"X","Y","Z"}) if (!Boolean.TRUE.equals(invoke(c,"contains",s,3))) return null;
        return new int[]{((Number)invoke(c,"getInt","X")).intValue(),((Number)invoke(c,"getInt","Y")).intValue(),((Number)invoke(c,"getInt","Z")).intValue()};
    }
    /**
     * When hasUUID does not exist, the presence of the key alone counts as a UUID.
     */
    private static boolean hasUuid(Object n,String k) throws Exception { try { return Boolean.TRUE.equals(invoke(n,"hasUUID",k)); } catch (NoSuchMethodException e) { return containsAny(n,k); } }
    private static boolean containsCompound(Object n,String k) throws Exception { try { return Boolean.TRUE.equals(invoke(n,"contains",k,10)); } catch (NoSuchMethodException e) { return containsAny(n,k); } }
    /**
     * Uses contains(key) if that method exists; otherwise the key counts as present if
     * contains(key, type) is true for any type from 1 to 12.
     */
    private static boolean containsAny(Object n,String k) throws Exception { try { return Boolean.TRUE.equals(invoke(n,"contains",k)); } catch (NoSuchMethodException e) { for (int t=1;t<=12;t++) if (Boolean.TRUE.equals(invoke(n,"contains",k,t))) return true; return false; } }
    /**
     * Searches declared fields from the runtime class up through its superclasses, so private
     * inherited fields are also found.
     */
    private static Object readField(Object o,String name) throws Exception { Class<?> c=o.getClass(); while(c!=null){ try {Field f=c.getDeclaredField(name); f.setAccessible(true); return f.get(o);} catch(NoSuchFieldException e){ c=c.getSuperclass(); } } throw new NoSuchFieldException(name); }
    private static int[] int3(Object o){ if (o instanceof int[] a && a.length>=3) return new int[]{a[0],a[1],a[2]}; return null; }
    private static int[] copy3(int[] a){ return a==null||a.length<3?null:new int[]{a[0],a[1],a[2]}; }
    private static int[] add(int[] a,int[] b){ return new int[]{a[0]+b[0],a[1]+b[1],a[2]+b[2]}; }
    private static int[] sub(int[] a,int[] b){ return new int[]{a[0]-b[0],a[1]-b[1],a[2]-b[2]}; }
    /**
     * Matches on the argument values actually passed, so a null argument fits any non-primitive
     * parameter.
     */
    private static Object invoke(Object o,String name,Object... a) throws Exception { Method m=findCompatible(o.getClass(),name,a); if(m==null) throw new NoSuchMethodException(o.getClass().getName()+"."+name); m.setAccessible(true); return m.invoke(o,a); }
    private static Object invokeCompatible(Object o,String name,Object... a) throws Exception { return invoke(o,name,a); }
    private static void tryInvoke(Object o,String name,Object... a){ try{invoke(o,name,a);}catch(Throwable ignored){} }
    /**
     * Returns the first match found, checking the subclass's methods before those of its
     * superclasses.
     */
    private static Method findCompatible(Class<?> c,String name,Object[] a){ Class<?> x=c; while(x!=null){ for(Method m:x.getDeclaredMethods()) if(m.getName().equals(name)&&m.getParameterCount()==a.length){ Class<?>[] p=m.getParameterTypes(); boolean ok=true; for(int i=0;i<p.length;i++){ if(!compatible(p[i],a[i])){ok=false;break;}} if(ok) return m; } x=x.getSuperclass(); } return null; }
    /**
     * A primitive parameter accepts only its exact wrapper type, so an Integer argument does not
     * match a long parameter.
     */
    private static boolean compatible(Class<?> p,Object a){ if(a==null) return !p.isPrimitive(); if(p.isPrimitive()) { if(p==boolean.class) return a instanceof Boolean; if(p==int.class) return a instanceof Integer; if(p==long.class) return a instanceof Long; if(p==double.class) return a instanceof Double; if(p==float.class) return a instanceof Float; if(p==short.class) return a instanceof Short; if(p==byte.class) return a instanceof Byte; if(p==char.class) return a instanceof Character; } return p.isInstance(a); }
    /**
     * Reports the deepest cause in the chain, which is usually the exception thrown inside the
     * reflected call.
     */
    private static String root(Throwable t){ Throwable x=t; while(x.getCause()!=null) x=x.getCause(); return x.getClass().getSimpleName()+": "+x.getMessage(); }
}
