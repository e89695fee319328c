// Stand-in for the profiler host's long function (the host can't be had).
package com.zendeno.agent.util.collections;

@FunctionalInterface
public interface LongMapper {
    long map(long value);
}
