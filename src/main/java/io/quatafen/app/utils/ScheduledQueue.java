/*
 * Holds items keyed by a long due time and hands back those whose time has come, earliest first.
 * Entries sit in a growable array sorted by descending priority, so the next due entry is at index
 * size-1 and removal is a pop from the end. add places each entry by binary search; take pops one
 * due entry and takeArray pops all of them.
 */
package io.quatafen.app.utils;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ScheduledQueue<T> {
    // Kept sorted by descending priority, so the earliest entries sit at the end
    private Entry<T>[] entries = new Entry[16];

    private int size = 0;

    private final Class<T> cls;
    /**
     * The class token lets takeArray build a real T[] by reflection; this zero-length array is
     * shared by every call that finds nothing due.
     */
    private final T[] EMPTY_ARRAY;

    public ScheduledQueue(Class<T> cls) {
        this.cls = cls;
        EMPTY_ARRAY = (T[])Array.newInstance(cls, 0);
    }

    public void add(T item, long priority) {
        // Doubling keeps room for the shift below, which writes one slot past size.
        if (size >= entries.length) {
            entries = Arrays.copyOf(entries, entries.length * 2);
        }
        int i = binarySearch(entries, priority);
        if (i < 0) {
            i = ~i;
        }
        // The search may land anywhere in a run of equal priorities, and stepping left past them
        // puts the new entry before all equal ones, so ties leave in insertion order. E.g. [300,
        // 200, 100] plus 200 finds index 1 and inserts there, giving [300, 200new, 200old, 100],
        // and 200old is taken first.
        while (i > 0) {
            if (entries[i - 1].priority <= priority) {
                i--;
            } else {
                break;
            }
        }
        System.arraycopy(entries, i, entries, i + 1, size - i);
        entries[i] = new Entry(item, priority);
        size++;
    }

    public T take(long currTimeMs) {
        if (size <= 0) {
            return null;
        }
        Entry<T> e = entries[size - 1];
        if (e.priority > currTimeMs) {
            return null;
        }
        // Clearing the slot drops the queue's reference to the item.
        entries[size - 1] = null;
        size--;
        return e.item;
    }

    public T[] takeArray(long currTimeMs) {
        int i = binarySearch(entries, currTimeMs);
        // When the time is not found, ~i is the insertion point, so i becomes the last entry still
        // later than currTimeMs, or -1. With [500, 300, 200, 200] and time 250, the search returns
        // -3, i becomes 1 and count is 2.
        if (i < 0) {
            i = ~i - 1;
        }
        // An entry due exactly now is due too, as in take; so are the equal ones left of it.
        while (i >= 0 && entries[i].priority <= currTimeMs) i--;
        int count = size - i - 1;
        if (count == 0) {
            return EMPTY_ARRAY;
        }
        T[] items = (T[])Array.newInstance(cls, size - i - 1);
        for (i++; i < size; i++) {
            Entry<T> e = entries[i];
            // Filling from the back reverses the order, so items[0] is the earliest due entry.
            items[size - i - 1] = e.item;
            entries[i] = null;
        }
        size -= count;
        return items;
    }

    @SuppressWarnings("rawtypes")
    private int binarySearch(Entry[] array, long priority) {
        int low = 0;
        int high = size - 1;
        int result;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            result = array[mid].compareTo(priority);
            if (result < 0)
                low = mid + 1;
            else if (result > 0)
                high = mid - 1;
            else
                return mid;
        }
        return -(low + 1);
    }

    public static String toStringArray(Object[] a, int size) {
        if (a == null) {
            return "null";
        }
        int iMax = size - 1;
        if (iMax == -1) {
            return "[]";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('[');
        for (int i = 0; ; i++) {
            stringBuilder.append(String.valueOf(a[i]));
            if (i == iMax) {
                return stringBuilder.append(']').toString();
            }
            stringBuilder.append(", ");
        }
    }

    @Override
    public String toString() {
        return "ScheduledQueue" + toStringArray(entries, size);
    }

    private static class Entry<T> {
        private final T item;
        private final long priority;

        public Entry(T item, long priority) {
            this.item = item;
            this.priority = priority;
        }

        /**
         * The comparison is reversed so binarySearch works on the descending array: -1 means the
         * searched priority belongs further right.
         */
        public int compareTo(long priority) {
            return (priority < this.priority) ? -1 : ((priority == this.priority) ? 0 : 1);
        }

        @Override
        public String toString() {
            return "{" + item + " priority " + priority + "}";
        }

    }
}
