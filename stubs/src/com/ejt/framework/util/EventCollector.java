// Stand-in for the host framework's bounded collector (the host can't be had): keeps the first
// [capacity] items in the comparator's order of all items added.
package com.ejt.framework.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class EventCollector<T> {
    private final Comparator<? super T> comparator;
    private final int capacity;
    private final PriorityQueue<T> kept;

    /** The second argument (a filter) is not used by the stand-in; a capacity below 1 keeps everything. */
    public EventCollector(Comparator<? super T> comparator, Object filter, int capacity) {
        this.comparator = comparator;
        this.capacity = capacity;
        // The head is the item that sorts last, the first one to drop.
        this.kept = new PriorityQueue<>((a, b) -> comparator.compare(b, a));
    }

    public void add(T item) {
        kept.add(item);
        if (capacity > 0 && kept.size() > capacity) {
            kept.poll();
        }
    }

    /** The kept items in the comparator's order. */
    public List<T> items() {
        List<T> list = new ArrayList<>(kept);
        list.sort(comparator);
        return list;
    }

    public List<T> getItems() {
        return items();
    }
}
