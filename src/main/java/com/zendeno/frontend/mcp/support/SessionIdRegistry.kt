/*
 * Maps each pair of variant and internal index to a session-wide long id in both directions, so
 * result rows can carry ids that a later call resolves back to their content. Both maps and the
 * counter change only while holding the idsByKey monitor, which keeps them consistent with each
 * other.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.agent.util.longs.LongObjectHashMap
import com.zendeno.agent.util.objects.ObjectLongHashMap

class SessionIdRegistry {

    // Guarded by itself (synchronized(idsByKey)).
    private val idsByKey = ObjectLongHashMap<SessionStableIdContent>()
    private val keysById = LongObjectHashMap<SessionStableIdContent>()
    // Guarded by idsByKey.
    private var nextId = 1L

    fun register(variant: SessionVariant, internalId: Int): Long = synchronized(idsByKey) {
        val key = SessionStableIdContent(variant, internalId)
        // Ids start at 1, so only a value above 0 counts as an existing registration.
        val existing = idsByKey.getLong(key)
        if (existing > 0) existing else {
            // Ids are never reused, even after removeForOwner, so a stale id can only miss.
            val id = nextId++
            idsByKey.put(key, id)
            keysById.put(id, key)
            id
        }
    }

    @Throws(ToolException::class)
    fun lookup(id: Long): SessionStableIdContent = synchronized(idsByKey) {
        keysById.get(id) ?: throw ToolException(
            "did not find id $id in current session. Ids come from the id fields of result rows " +
                    "(heap.instances, heap.biggestObjects, incoming, outgoing, preview shows field values, " +
                    "not object ids) and are only valid within this session; set values from set properties " +
                    "are discarded when the session hibernates, re-run the query that produced them",
        )
    }

    /**
     * Drops the ids of every content whose heap data type belongs to the given [view].
     */
    fun removeForOwner(view: HeapQueryType) = synchronized(idsByKey) {
        // Keys are collected first so the maps are not changed while keySet is being iterated, and
        // contents whose data type is not a HeapDataType are kept.
        val keysToRemove = idsByKey.keySet().filter { (it.dataType as? HeapDataType)?.viewType == view }
        for (key in keysToRemove) {
            val id = idsByKey.getLong(key)
            idsByKey.removeLong(key)
            keysById.remove(id)
        }
    }
}
