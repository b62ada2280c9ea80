/*
 * Keeps up to four parsed templates, with the most recently used first. Keys are matched by
 * identity. getOrCompute scans the entries, drops any whose key or value has been reclaimed, and
 * moves a hit to the front. On a miss it loads the template, inserts it at the front, and trims
 * from the back. All access is synchronized on the class.
 */
package dev.evletia.sableschematics.storage;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

/**
 * Small, bounded cache of parsed structure templates, matched by key identity.
 *
 * <p>Keys are held weakly and values softly, so either may be reclaimed
 * independently; entries with a cleared reference are dropped.</p>
 */
public final class ParsedStructureTemplateCache {
    private static final int MAX = 4;
    private static final Deque<Entry> ENTRIES = new ArrayDeque<>();

    private ParsedStructureTemplateCache() {}

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getOrCompute(
            Object key, Supplier<? extends T> load) {
        // A null key always loads fresh and caches nothing.
        if (key == null) return load.get();

        Entry found = null;
        for (Entry entry : ENTRIES) {
            Object entryKey = entry.key.get();
            Object entryValue = entry.value.get();
            if (entryKey == null || entryValue == null) continue;
            if (entryKey == key) {
                found = entry;
                break;
            }
        }
        // Cleared entries are purged on every call, hit or miss.
        ENTRIES.removeIf(entry ->
                entry.key.get() == null || entry.value.get() == null);
        if (found != null) {
            Object value = found.value.get();
            // Move the hit to the front.
            ENTRIES.remove(found);
            ENTRIES.addFirst(found);
            // If the soft value was cleared after the scan, the code falls through and loads a new
            // value.
            if (value != null) return (T) value;
        }

        T value = load.get();
        ENTRIES.addFirst(new Entry(key, value));
        while (ENTRIES.size() > MAX) ENTRIES.removeLast();
        return value;
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }

    private static final class Entry {
        /**
         * If load returned null, the soft value reads back as null, so that entry is purged on the
         * next call.
         */
        final WeakReference<Object> key;
        final SoftReference<Object> value;

        Entry(Object key, Object value) {
            this.key = new WeakReference<>(key);
            this.value = new SoftReference<>(value);
        }
    }
}
