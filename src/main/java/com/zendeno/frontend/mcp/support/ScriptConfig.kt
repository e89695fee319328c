package com.zendeno.frontend.mcp.support

@Suppress("unused")
class ScriptConfig(
    val name: String,
    val description: String?,
    val annotatePayloads: Boolean?,
    val methods: List<SourceTarget>,
    overlayOrder: Int
) {

    /**
     * The id is one-based, so overlayOrder 0 gives script.1.
     */
    val scriptId: String = "script." + (overlayOrder + 1)

    /** The class name of the script probe, its id. */
    val className: String get() = scriptId

}
