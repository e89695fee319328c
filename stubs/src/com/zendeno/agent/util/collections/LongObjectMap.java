// Stand-in for the profiler host's long-keyed map (the host can't be had).
package com.zendeno.agent.util.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LongObjectMap<T> {
    private final Map<Long, T> map = new HashMap<>();

    public T get(long key) { return map.get(key); }
    public void put(long key, T value) { map.put(key, value); }
    public Collection<T> values() { return map.values(); }
    public int size() { return map.size(); }
}
