package com.zendeno.frontend.mcp.support

/**
 * Maps each (variant, index) pair to an id that stays the same while the session lasts.
 */
interface IdRegistry {
    /**
     * Returns a previously assigned id for the given variant and index, or assigns a new one.
     */
    fun register(variant: SessionVariant, index: Int): Long

    /** Looks up the content that was registered under the given id. */
    @Throws(ToolException::class)
    fun lookup(id: Long): SessionStableIdContent
}
