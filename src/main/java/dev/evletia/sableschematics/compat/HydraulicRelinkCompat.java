/*
 * Re-establishes the link between two hydraulic head objects entirely by reflection, trying four
 * strategies in order and stopping at the first that reports success. The strategies are linking
 * through head A's saved selection, then through head B's saved selection, then a mutual-link call
 * after aligning hinges, and finally writing the persisted position and sub-level fields directly.
 * Between strategies the pair is reset: link and cache fields are nulled and hinge constraints
 * refreshed, so a half-made link from one attempt does not carry into the next. Saved settings are
 * reapplied to both heads only after a success. Every member access goes through
 * call/tryCall/field/setField, which search public members first and then declared members up the
 * superclass chain.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Relinks a pair of hydraulic heads by reflection.
 *
 * <p>Tries the stored selections first, then the ordinary mutual-link call, and finally writes the
 * persisted link fields directly. Saved settings are restored on whichever strategy succeeds.</p>
 */
public final class HydraulicRelinkCompat {
    private HydraulicRelinkCompat() {
    }

    /**
     * Returns false before any linking attempt if either head's hinge assembly cannot be readied.
     * A null settings argument simply skips the restore for that head. Only the normal strategy
     * can throw, because it uses call instead of tryCall. Selections are read before clearStale
     * runs, so they reflect the heads' state on entry.
     */
    public static boolean relink(Object headA, Object headB,
                                 Object settingsA, Object settingsB) throws Exception {
        Object selectionA = tryCall(headA, "linkedSelection");
        Object selectionB = tryCall(headB, "linkedSelection");
        clearStale(headA);
        clearStale(headB);
        if (!refreshHinges(headA, headB)) return false;

        // A null selection means linkedSelection was missing, failed or returned null; that
        // strategy is then skipped.
        if (selectionA != null && linkSelectionAndCheck(headA, headB, selectionA, "selection-a")) {
            restoreSettings(headA, settingsA);
            restoreSettings(headB, settingsB);
            return true;
        }

        // Clears whatever the failed first attempt may have written; the second attempt links from
        // head B toward head A.
        resetPair(headA, headB);
        if (selectionB != null && linkSelectionAndCheck(headB, headA, selectionB, "selection-b")) {
            restoreSettings(headA, settingsA);
            restoreSettings(headB, settingsB);
            return true;
        }

        // Each head is aligned toward the other, with a hinge refresh after each alignment. The
        // results of these calls are ignored; only createAndCheck decides success.
        resetPair(headA, headB);
        tryCall(headA, "alignHingeAssemblyForLink", headB);
        refreshHinges(headA, headB);
        tryCall(headB, "alignHingeAssemblyForLink", headA);
        refreshHinges(headA, headB);

        // If createMutualLink is missing or throws, the exception leaves relink here and the
        // forced strategy is never reached.
        if (createAndCheck(headA, headB, "normal")) {
            restoreSettings(headA, settingsA);
            restoreSettings(headB, settingsB);
            return true;
        }

        resetPair(headA, headB);
        if (forcePersistentPair(headA, headB)) {
            restoreSettings(headA, settingsA);
            restoreSettings(headB, settingsB);
            System.out.println("[Sable Schematics] Direct hydraulic relink recovered strategy=forced-containing-sublevel");
            return true;
        }

        // Reached only after all four strategies have failed; the runtime class names help tell
        // which head types lacked the expected members.
        System.err.println("[Sable Schematics] Direct hydraulic forced-state fallback failed "
                + "classA=" + className(headA) + " classB=" + className(headB));
        return false;
    }

    /**
     * Writes the persisted link fields of both heads directly, then calls the ordinary
     * refresh/creation methods so the constraint is rebuilt from that state.
     */
    private static boolean forcePersistentPair(Object headA, Object headB) {
        // Any throwable in this block is logged with its root cause and turned into false.
        try {
            Object posA = tryCall(headA, "getBlockPos");
            Object posB = tryCall(headB, "getBlockPos");
            Object levelA = tryCall(headA, "getLevel");
            Object levelB = tryCall(headB, "getLevel");
            // The ids are crossed over below: head A receives head B's position and sub-level id,
            // and head B receives head A's.
            UUID subLevelA = containingSubLevelUuid(levelA, posA);
            UUID subLevelB = containingSubLevelUuid(levelB, posB);
            if (posA == null || posB == null || subLevelA == null || subLevelB == null) {
                System.err.println("[Sable Schematics] Direct hydraulic forced-state identity missing "
                        + "posA=" + posA + " posB=" + posB + " subA=" + subLevelA
                        + " subB=" + subLevelB
                        + " levelA=" + className(levelA) + " levelB=" + className(levelB));
                return false;
            }

            // Old links and constraint handles are dropped and the hinges refreshed before the new
            // values are written.
            clearLinkOnly(headA);
            clearLinkOnly(headB);
            refreshHinges(headA, headB);
            // All four persisted fields must be written. The cache fields further down use
            // setField, and their failures are ignored.
            boolean writtenAp = setFieldChecked(headA, "linkedPos", posB);
            boolean writtenAs = setFieldChecked(headA, "linkedSubLevelId", subLevelB);
            boolean writtenBp = setFieldChecked(headB, "linkedPos", posA);
            boolean writtenBs = setFieldChecked(headB, "linkedSubLevelId", subLevelA);
            if (!writtenAp || !writtenAs || !writtenBp || !writtenBs) {
                System.err.println("[Sable Schematics] Direct hydraulic forced-state field write failed "
                        + "ap=" + writtenAp + " as=" + writtenAs
                        + " bp=" + writtenBp + " bs=" + writtenBs);
                return false;
            }
            setField(headA, "cachedLinkedHead", headB);
            setField(headA, "cachedLinkedHeadPos", posB);
            setField(headA, "cachedLinkedHeadSubLevelId", subLevelB);
            setField(headB, "cachedLinkedHead", headA);
            setField(headB, "cachedLinkedHeadPos", posA);
            setField(headB, "cachedLinkedHeadSubLevelId", subLevelA);
            setField(headA, "preservingLinkForSubLevelMove", Boolean.FALSE);
            setField(headB, "preservingLinkForSubLevelMove", Boolean.FALSE);

            // The refresh-then-prime sequence runs twice. Each prime tries every rebuild method
            // name that the head class defines.
            refreshHinges(headA, headB);
            primeConstraintFromPersistentState(headA);
            primeConstraintFromPersistentState(headB);
            refreshHinges(headA, headB);
            primeConstraintFromPersistentState(headA);
            primeConstraintFromPersistentState(headB);

            tryCall(headA, "setChanged");
            tryCall(headB, "setChanged");
            tryCall(headA, "sendData");
            tryCall(headB, "sendData");

            // Success is judged only by the four persisted fields being non-null after all these
            // calls. hasA and hasB are logged but not used; hasLink falls back to isLinked and
            // then to false.
            Object linkedPosA = field(headA, "linkedPos");
            Object linkedPosB = field(headB, "linkedPos");
            Object linkedSubA = field(headA, "linkedSubLevelId");
            Object linkedSubB = field(headB, "linkedSubLevelId");
            boolean success = linkedPosA != null && linkedPosB != null
                    && linkedSubA != null && linkedSubB != null;
            boolean hasA = bool(tryCall(headA, "hasLink"), bool(tryCall(headA, "isLinked"), false));
            boolean hasB = bool(tryCall(headB, "hasLink"), bool(tryCall(headB, "isLinked"), false));
            System.out.println("[Sable Schematics] Direct hydraulic forced-state containing subA="
                    + subLevelA + " subB=" + subLevelB
                    + " state=" + success
                    + " linkedA=" + hasA + " linkedB=" + hasB);
            return success;
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Direct hydraulic forced-state exception: " + root(t));
            return false;
        }
    }

    /**
     * Resolves the sub-level UUID in three steps: the level's own id, then Sable's
     * HELPER.getContaining(level, pos), then the SubLevelContainer plot that covers the position.
     * An exception in the helper step falls through to the container step, and an exception in the
     * container step returns null.
     */
    private static UUID containingSubLevelUuid(Object level, Object pos) {
        UUID explicit = levelUuid(level);
        if (explicit != null) return explicit;
        if (level == null || pos == null) return null;
        try {
            Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
            Object helper = sable.getField("HELPER").get(null);
            UUID fromHelper = levelUuid(tryCall(helper, "getContaining", level, pos));
            if (fromHelper != null) return fromHelper;
        } catch (Throwable ignored) {
        }
        try {
            Class<?> container = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
            Object found = tryCallStatic(container, "getContainer", level);
            if (found == null) return null;
            // getX and getZ must return Numbers. The chunk index uses an arithmetic >> 4, so x =
            // -17 maps to chunk -2 (the floor of -17/16), where integer division would give -1.
            Number x = number(tryCall(pos, "getX"));
            Number z = number(tryCall(pos, "getZ"));
            if (x == null || z == null) return null;
            // Plots are looked up by chunk coordinates.
            Object plot = tryCall(found, "getPlot", x.intValue() >> 4, z.intValue() >> 4);
            return levelUuid(plot == null ? null : tryCall(plot, "getSubLevel"));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls each name with no arguments, in array order, ignoring methods that are missing or that
     * fail. Cache-resolving names therefore run before constraint-building ones.
     */
    private static void primeConstraintFromPersistentState(Object head) {
        for (String name : new String[] {
                "getLinkedHead", "resolveLinkedHead", "refreshLinkedHead", "refreshLinkedHeadCache",
                "ensureLinkedHead", "ensureLinkConstraint", "refreshLinkConstraint",
                "rebuildLinkConstraint", "updateLinkConstraint",
                "ensureConstraint", "refreshConstraint", "rebuildConstraint", "updateConstraint"
        }) {
            tryCall(head, name);
        }
    }

    /**
     * Tries the getters first, then the fields, and returns the first value that is actually a
     * UUID. An id of any other type is skipped.
     */
    private static UUID levelUuid(Object level) {
        if (level == null) return null;
        for (String name : new String[] {"getUniqueId", "getUUID", "getUuid"}) {
            Object value = tryCall(level, name);
            if (value instanceof UUID uuid) return uuid;
        }
        for (String name : new String[] {"uniqueId", "id"}) {
            Object value = field(level, name);
            if (value instanceof UUID uuid) return uuid;
        }
        return null;
    }

    private static String className(Object object) {
        return object == null ? "null" : object.getClass().getName();
    }

    /**
     * Unlike clearStale, this leaves preservingLinkForSubLevelMove untouched. That flag is reset
     * only at entry and in the forced strategy.
     */
    private static void resetPair(Object a, Object b) {
        clearLinkOnly(a);
        clearLinkOnly(b);
        refreshHinges(a, b);
    }

    /**
     * A side counts as ready when ensureHingeAssemblyForLink returns true. If that call yields no
     * Boolean, readiness falls back to whether the head owns a hinge sub-level. Failure is logged,
     * never thrown.
     */
    private static boolean refreshHinges(Object a, Object b) {
        Object hingeA = tryCall(a, "getOwnedHingeServerSubLevel");
        Object hingeB = tryCall(b, "getOwnedHingeServerSubLevel");
        if (hingeA != null) tryCall(a, "attachOrRefreshHingeConstraint", hingeA);
        if (hingeB != null) tryCall(b, "attachOrRefreshHingeConstraint", hingeB);
        boolean readyA = bool(tryCall(a, "ensureHingeAssemblyForLink"), hingeA != null);
        boolean readyB = bool(tryCall(b, "ensureHingeAssemblyForLink"), hingeB != null);
        if (!readyA || !readyB) {
            System.err.println("[Sable Schematics] Direct hydraulic hinge refresh incomplete a="
                    + readyA + " b=" + readyB);
        }
        return readyA && readyB;
    }

    /**
     * linkToSelection runs on the source only, but success needs both heads to report hasLink
     * true, so a one-sided link counts as a failure. A missing hasLink counts as not linked.
     */
    private static boolean linkSelectionAndCheck(Object source, Object other,
                                                 Object selection, String strategy) {
        Object result = tryCall(source, "linkToSelection", selection);
        boolean a = bool(tryCall(source, "hasLink"), false);
        boolean b = bool(tryCall(other, "hasLink"), false);
        if (a && b) {
            System.out.println("[Sable Schematics] Direct hydraulic relink recovered strategy="
                    + strategy + " result=" + result);
            return true;
        }
        System.err.println("[Sable Schematics] Direct hydraulic relink strategy=" + strategy
                + " result=" + result + " linkedA=" + a + " linkedB=" + b);
        return false;
    }

    /**
     * The isAlignedForLink results are gathered only for the failure log; they do not gate the
     * link attempt.
     */
    private static boolean createAndCheck(Object a, Object b, String strategy) throws Exception {
        Object alignedA = tryCall(a, "isAlignedForLink", b);
        Object alignedB = tryCall(b, "isAlignedForLink", a);
        Object result = call(a, "createMutualLink", b);
        boolean linkedA = bool(tryCall(a, "hasLink"), false);
        boolean linkedB = bool(tryCall(b, "hasLink"), false);
        if (!linkedA || !linkedB) {
            System.err.println("[Sable Schematics] Direct hydraulic relink strategy=" + strategy
                    + " result=" + result + " alignedA=" + alignedA + " alignedB=" + alignedB
                    + " linkedA=" + linkedA + " linkedB=" + linkedB);
        }
        return linkedA && linkedB;
    }

    private static void clearStale(Object target) {
        clearLinkOnly(target);
        setField(target, "preservingLinkForSubLevelMove", Boolean.FALSE);
    }

    /**
     * The two method calls run before the fields are nulled, so they still see the existing handle
     * and cache.
     */
    private static void clearLinkOnly(Object target) {
        tryCall(target, "removeConstraintHandle");
        tryCall(target, "clearCachedLinkedHead");
        setField(target, "linkedPos", null);
        setField(target, "linkedSubLevelId", null);
        setField(target, "constraintHandle", null);
        setField(target, "cachedLinkedHead", null);
        setField(target, "cachedLinkedHeadPos", null);
        setField(target, "cachedLinkedHeadSubLevelId", null);
    }

    /**
     * All six settings values are read before any setter runs. A missing accessor or a null or
     * non-Number value therefore aborts the restore with nothing applied, and the failure is
     * logged. A non-Boolean free value becomes false.
     */
    private static void restoreSettings(Object target, Object settings) {
        if (settings == null) return;
        try {
            int expected = ((Number) call(settings, "expected")).intValue();
            int returnForce = ((Number) call(settings, "returnForce")).intValue();
            int stretch = ((Number) call(settings, "stretch")).intValue();
            boolean free = bool(call(settings, "free"), false);
            int redMin = ((Number) call(settings, "redMin")).intValue();
            int redMax = ((Number) call(settings, "redMax")).intValue();
            tryCall(target, "setExpectedLengthTenths", expected);
            tryCall(target, "setReturnForce", returnForce);
            tryCall(target, "setStretchResistance", stretch);
            setField(target, "freeMode", free);
            // If tryCall yields null here, setRedstoneLengthRangeAndMirror is attempted as well.
            if (tryCall(target, "applyRedstoneLengthRangeLocal", redMin, redMax, false) == null) {
                tryCall(target, "setRedstoneLengthRangeAndMirror", redMin, redMax);
            }
            tryCall(target, "setChanged");
            tryCall(target, "sendData");
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Direct hydraulic settings restore failed: " + root(t));
        }
    }

    private static boolean bool(Object value, boolean fallback) {
        return value instanceof Boolean flag ? flag : fallback;
    }

    private static Number number(Object value) {
        return value instanceof Number number ? number : null;
    }

    /**
     * Unwraps InvocationTargetException so callers see the target's own exception: Exceptions and
     * Errors are rethrown as they are, and any other Throwable is wrapped in a RuntimeException. A
     * null target throws before the lookup.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        if (target == null) throw new NullPointerException(name + " target");
        Method method = find(target.getClass(), name, args);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof Exception typed) throw typed;
            if (cause instanceof Error typed) throw typed;
            throw new RuntimeException(cause);
        }
    }

    /**
     * Turns every failure into null, including a null target or a missing method, so a null result
     * can mean either "returned null" or "call failed".
     */
    private static Object tryCall(Object target, String name, Object... args) {
        try {
            return call(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object tryCallStatic(Class<?> owner, String name, Object... args) {
        try {
            return find(owner, name, args).invoke(null, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Public methods, inherited ones included, are searched first. Then the declared methods of
     * each superclass are searched and made accessible. When several overloads accept the
     * arguments, the first one in the reflection array wins.
     */
    private static Method find(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                return method;
            }
        }
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * A null argument matches any reference parameter but no primitive one. A non-null argument
     * must be assignable to the boxed parameter type, so an Integer matches int, Number or Object,
     * but not long, because no widening is applied.
     */
    private static boolean matches(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) return false;
        for (int i = 0; i < parameters.length; i++) {
            if (args[i] == null) {
                if (parameters[i].isPrimitive()) return false;
            } else if (!wrap(parameters[i]).isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each primitive type to its wrapper class. void and reference types come back unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == Integer.TYPE) return Integer.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Character.TYPE) return Character.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Double.TYPE) return Double.class;
        return type;
    }

    private static void setField(Object target, String name, Object value) {
        setFieldChecked(target, name, value);
    }

    /**
     * Writes to the first class up the hierarchy that declares the name, so a subclass field
     * shadows one in a superclass. If the write fails, for example on a type mismatch, the search
     * moves to the superclass. Returns false when no class accepts the write or the target is
     * null.
     */
    private static boolean setFieldChecked(Object target, String name, Object value) {
        if (target == null) return false;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return true;
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        return false;
    }

    /**
     * Uses the same superclass walk as setFieldChecked. It returns null both when the field is
     * absent and when its value is null.
     */
    private static Object field(Object target, String name) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Follows the cause chain down to the deepest cause, stopping at a self-referencing cause. A
     * null message prints as "null".
     */
    private static String root(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }
}
