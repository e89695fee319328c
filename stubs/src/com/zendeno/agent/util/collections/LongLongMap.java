// Stand-in for the profiler host's long-to-long map (the host can't be had).
package com.zendeno.agent.util.collections;

import java.util.HashMap;
import java.util.Map;

public class LongLongMap {
    private final Map<Long, Long> map = new HashMap<>();

    public long computeIfAbsent(long key, LongMapper mapper) {
        Long v = map.get(key);
        if (v == null) {
            v = mapper.map(key);
            map.put(key, v);
        }
        return v;
    }

    public Long get(long key) {
        return map.get(key);
    }

    public void put(long key, long value) {
        map.put(key, value);
    }
}
