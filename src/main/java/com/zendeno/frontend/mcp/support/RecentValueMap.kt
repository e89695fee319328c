package com.zendeno.frontend.mcp.support

// Access-ordered map that keeps only the eight most recently used entries
class RecentValueMap : LinkedHashMap<String, String>(16, 0.75f, true) {

    /**
     * Reads also count as use, so the entry dropped is the least recently read or written.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
        return size > 8
    }
}
