/*
 * Exposes the load_snapshot MCP tool, which checks a snapshot path and an optional baseline path,
 * starts a FileSession for them and returns that session's initial status JSON. Both paths go
 * through ensureIsFile, which rejects relative paths, files inside the server's internal recording
 * directory and paths that are not regular files. A baseline that resolves to the same file as the
 * snapshot is dropped. Otherwise both files must share the extension jps or jfr. Loading starts at
 * once only when there is no baseline.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.frontend.mcp.ZendeNoMcpServer
import com.zendeno.frontend.mcp.McpMain
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.Tool
import java.io.File

/**
 * Tool to load a snapshot (.jps, .hprof or .jfr file).
 */
class LoadSnapshotTool {

    /**
     * MCP tool specification.
     */
    fun toolSpecification() = ZendeNoMcpServer.createToolSpec(
        Tool.builder(
            TOOL_NAME, objectSchema(
                mapOf(
                    "filePath" to stringSchema("The absolute path to the snapshot file"),
                    BASELINE_PATH_KEY to stringSchema("An optional baseline snapshot for performance comparisons"),
                ),
                listOf("filePath")
            )
        ).description(
            "Load an existing .jps, .hprof, or .jfr file for analysis. " +
                    "You must call check_status to check the loading progress and - after this returns '${StatusLevel.DATA_READY}' - " +
                    "retrieve data with the query tool. " +
                    "To compare two performance snapshots, load both in a single call: set filePath to the run to analyze and " +
                    "baselineFilePath to the baseline; the differences are then reported in the hotspots and call trees of that run."
        )
            .build()!!,
        { exchange: McpSyncServerExchange, request: CallToolRequest -> loadSnapshot(request) }
    )

    /**
     * Loads a snapshot.
     */
    private fun loadSnapshot(request: CallToolRequest): String {

        val snapshot = ensureIsFile(request.requireStringArg("filePath"))
        val baseline = request.getStringArg(BASELINE_PATH_KEY)?.let {
            // The baseline is still validated first, so a bad baseline path throws even when it
            // names the snapshot itself. A baseline whose canonical file equals the snapshot's
            // becomes null, which turns the call into a plain single-file load.
            ensureIsFile(it).takeIf { f -> f.canonicalFile != snapshot.canonicalFile }
        }
        if (baseline != null) {
            // The comparison is case-sensitive and uses the text after the last dot, or the whole
            // name if there is none. For example, run.jfr with base.jfr passes, while run.jfr with
            // base.JFR, or two .hprof files, are rejected.
            val baselineExtension = baseline.name.substringAfterLast(".")
            val snapshotExtension = snapshot.name.substringAfterLast(".")
            if (!(baselineExtension == snapshotExtension && snapshotExtension in listOf("jps", "jfr"))) {
                throw ToolException("Only two .jps or two .jfr snapshots can be compared.")
            }
        }
        // startSession passes in the new session id as it.
        val session = ZendeNoMcpServer.startSession {
            SnapshotSession.FileSession(
                sessionId = it,
                snapshotFile = snapshot,
                baselineFile = baseline,
                startRightAway = baseline == null
            )
        }
        // Returns the initial status only (a session with a baseline starts loading on the first
        // check_status or query). The client has to poll check_status until loading finishes.
        return session.writeStatusJson {}
    }

    @Throws(ToolException::class)
    private fun ensureIsFile(path: String): File = File(path).apply {
        // The internal-recording check comes before the existence check, so an existing file under
        // the temp directory gets the explanatory message rather than being loaded.
        if (!isAbsolute) {
            throw ToolException("$this is not absolute")
        }
        if (this.isInternalRecording()) {
            throw ToolException(
                "$this is an internal ZendeNo recording file managed by the MCP server and cannot be loaded directly. " +
                    "After starting the profiled JVM, call check_status until it reports '${StatusLevel.DATA_READY}', " +
                    "then retrieve the data with the query tool. " +
                    "To keep this snapshot, copy it elsewhere first and load the copy."
            )
        }
        if (!isFile) {
            throw ToolException("$this not found")
        }
    }

    /** True if this file resides inside the MCP server's internal recording temp directory. */
    private fun File.isInternalRecording(): Boolean = runCatching {
        // Resolving a canonical path can throw an IOException. Any failure counts as not internal,
        // and the isFile check then decides.
        canonicalFile.toPath().startsWith(McpMain.jvmTempDir.canonicalFile.toPath())
    }.getOrDefault(false)

    companion object {

        /**
         * The name of the tool.
         */
        const val TOOL_NAME = "load_snapshot"

        const val BASELINE_PATH_KEY = "baselineFilePath"
    }
}
