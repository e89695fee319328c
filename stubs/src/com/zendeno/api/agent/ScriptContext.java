// Stand-in for the profiler's script context API (the host can't be had): per-script state that a
// method script keeps between invocations, as objects and as long values.
package com.zendeno.api.agent;

import java.util.concurrent.ConcurrentHashMap;

public interface ScriptContext {
    void putObject(Object key, Object value);

    Object getObject(Object key);

    void putLong(Object key, long value);

    /** The stored long, 0 when none was stored. */
    long getLong(Object key);

    /** A context backed by a concurrent map, one per script. */
    final class Simple implements ScriptContext {
        private final ConcurrentHashMap<Object, Object> values = new ConcurrentHashMap<>();

        @Override
        public void putObject(Object key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public Object getObject(Object key) {
            return values.get(key);
        }

        @Override
        public void putLong(Object key, long value) {
            values.put(key, value);
        }

        @Override
        public long getLong(Object key) {
            Object value = values.get(key);
            return value instanceof Long ? (Long) value : 0L;
        }
    }
}
