package com.zendeno.frontend.mcp.support

@Suppress("unused")
class ScriptConfig(
    private val name: String,
    private val description: String?,
    private val annotatePayloads: Boolean?,
    private val methods: List<SourceTarget>,
    index: Int
) {

    /**
     * The id is one-based, so index 0 gives script.1.
     */
    private val scriptId: String = "script." + (index + 1)

    fun getName(): String = name

    fun getDescription(): String? = description

    fun getAnnotatePayloads(): Boolean? = annotatePayloads

    fun getMethods(): List<SourceTarget> = methods

    fun getScriptId(): String = scriptId
}
