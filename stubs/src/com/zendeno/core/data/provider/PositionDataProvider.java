// Stand-in for the profiler host's positioned data (the host can't be had): records of a store with
// their position in it.
package com.zendeno.core.data.provider;

public interface PositionDataProvider {
    /** A value of a store and its position. */
    final class Record<T> {
        private final int position;
        private final T value;

        public Record(int position, T value) {
            this.position = position;
            this.value = value;
        }

        public int getPosition() {
            return position;
        }

        public T getValue() {
            return value;
        }
    }
}
