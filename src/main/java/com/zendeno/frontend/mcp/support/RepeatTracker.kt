/*
 * Tracks repetition per key under one lock. It remembers the last value per key in an eight-entry
 * recent map. It also counts isRepeated calls, which answer true from the third call until forget
 * or reset clears the count.
 */
package com.zendeno.frontend.mcp.support

class RepeatTracker {

    private val recentValues: RecentValueMap = RecentValueMap()
    private val counts: MutableMap<String, Int> = HashMap()

    @Synchronized
    fun isSameValue(key: String, value: String): Boolean = value == recentValues[key]

    @Synchronized
    fun isRepeated(key: String): Boolean {
        val count: Int? = counts.merge(key, 1, Int::plus)
        return count!! >= 3
    }

    @Synchronized
    fun remember(key: String, value: String) {
        recentValues.put(key, value)
    }

    @Synchronized
    fun reset() {
        recentValues.clear()
        counts.clear()
    }

    @Synchronized
    fun forget(key: String) {
        counts.remove(key)
    }
}
