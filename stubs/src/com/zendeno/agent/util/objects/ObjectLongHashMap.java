// Stand-in for the profiler host's object-to-long map (the host can't be had): a HashMap whose
// missing keys read as 0.
package com.zendeno.agent.util.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ObjectLongHashMap<K> {
    private final Map<K, Long> map = new HashMap<>();

    public long getLong(K key) {
        Long value = map.get(key);
        return value != null ? value : 0L;
    }

    public void put(K key, long value) {
        map.put(key, value);
    }

    public long removeLong(K key) {
        Long value = map.remove(key);
        return value != null ? value : 0L;
    }

    public Set<K> keySet() {
        return map.keySet();
    }
}
