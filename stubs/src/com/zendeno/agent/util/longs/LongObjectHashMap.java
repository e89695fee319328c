// Stand-in for the profiler host's long-to-object map (the host can't be had).
package com.zendeno.agent.util.longs;

import java.util.HashMap;
import java.util.Map;

public class LongObjectHashMap<V> {
    private final Map<Long, V> map = new HashMap<>();

    public V get(long key) {
        return map.get(key);
    }

    public V put(long key, V value) {
        return map.put(key, value);
    }

    public V remove(long key) {
        return map.remove(key);
    }
}
