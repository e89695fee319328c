// Stand-in for the profiler host's heap engine (the host can't be had): the groups a heap grouping
// found, each with its object count, size and object set; capped when groups were left out; the
// message explains an empty result; exceptionText is set when a group script threw.
package com.zendeno.core.comm.data;

import java.util.List;

public class HeapGroupData {
    public static class Stats {
        private final long count;
        private final long size;
        private final Integer setId;

        public Stats(long count, long size, Integer setId) {
            this.count = count;
            this.size = size;
            this.setId = setId;
        }

        public long getCount() { return count; }
        public long getSize() { return size; }
        public Integer getSetId() { return setId; }
    }

    public static class Group {
        private final String name;
        private final Stats stats;

        public Group(String name, Stats stats) {
            this.name = name;
            this.stats = stats;
        }

        public String getName() { return name; }
        public Stats getStats() { return stats; }
    }

    private final List<Group> groups;
    private final boolean capped;
    private final String message;
    private final String exceptionText;

    public HeapGroupData(List<Group> groups, boolean capped, String message, String exceptionText) {
        this.groups = groups;
        this.capped = capped;
        this.message = message;
        this.exceptionText = exceptionText;
    }

    public List<Group> getGroups() { return groups; }
    public boolean isCapped() { return capped; }
    public String getMessage() { return message; }
    public boolean hasException() { return exceptionText != null; }
    public String exceptionText() { return exceptionText; }
}
