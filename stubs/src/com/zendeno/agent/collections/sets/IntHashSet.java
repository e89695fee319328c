// Stand-in for the profiler host's agent collections (the host can't be had): a set of ints.
package com.zendeno.agent.collections.sets;

import java.util.HashSet;

public class IntHashSet {
    private final HashSet<Integer> values = new HashSet<>();

    public boolean add(int value) { return values.add(value); }

    public boolean contains(int value) { return values.contains(value); }

    public int size() { return values.size(); }
}
