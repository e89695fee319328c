package com.zendeno.frontend.mcp.support

/**
 * A minimal cache holding a single value keyed by a [SessionVariant].
 *
 * Exactly one entry is held at a time: computing a value for another variant replaces the held entry.
 */
class KeyedCache<C : Any> {
    @Volatile
    private var entry: CacheEntry<C>? = null

    /**
     * Returns the cached value if its key equals [variant], otherwise computes a new one
     * via [compute], replaces the entry and returns the new value.
     */
    fun getOrCompute(variant: SessionVariant, compute: () -> C): C {
        // Read once, so the key check and the returned value come from the same entry even if
        // another thread replaces it.
        val current = entry
        if (current != null && current.key == variant) {
            return current.value
        }
        // Runs without a lock; concurrent callers may each compute, and the last write is kept.
        val computed = compute()
        entry = CacheEntry(variant, computed)
        return computed
    }

    /** Clears the held entry. */
    fun clear() {
        entry = null
    }

    private class CacheEntry<C : Any>(val key: SessionVariant, val value: C)
}
