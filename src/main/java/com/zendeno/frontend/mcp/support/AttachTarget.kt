package com.zendeno.frontend.mcp.support

import com.zendeno.attach.AgentProcess
import com.zendeno.attach.AttachOptions
import com.zendeno.cli.JvmLister
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest

/**
 * Shared pid / containerNameOrId parameter schema and resolution logic for MCP tools
 * that attach to a JVM.
 */
object AttachTarget {

    const val PID_KEY = "pid"
    const val CONTAINER_KEY = "containerNameOrId"
    const val LIST_JVMS_HINT = "You can use list_jvms to discover JVMs."

    /** The shared `pid` / `containerNameOrId` property schema. Both arguments are optional;
     * either one identifies the JVM (see [resolveTarget]). */
    val parameterSchema: Map<String, Map<String, String>> = mapOf(
        PID_KEY to mapOf(
            "type" to "integer",
            "description" to "The PID of a local JVM process, or the container PID (NSpid) of a JVM inside the specified container. If a container is specified and this is omitted, the topmost JVM in the container is used."
        ),
        CONTAINER_KEY to mapOf(
            "type" to "string",
            "description" to "The name or ID of a Docker container. When specified, profiling attaches to a JVM inside this container."
        ),
    )

    /**
     * Starts a new session for one of the [forPid] / [forContainer] handlers based on the arguments in [request].
     *
     * @param request A call tool request which must contain a pid or container id.
     * @param forPid The session factory for PID.
     * @param forContainer A session factory for Container ID.
     *
     * @returns A session based on the callbacks.
     */
    fun <T : SnapshotSession> resolveTarget(
        request: CallToolRequest,
        forPid: (Int, Long) -> T, forContainer: (Int, String, Long?) -> T,
    ): T {
        // A missing pid is null. Zero is treated the same way below.
        val pid = request.getLongArg(PID_KEY)
        val containerNameOrId = request.getStringArg(CONTAINER_KEY)

        return ZendeNoMcpServer.startSession {
            // A non-empty container takes priority. An empty string counts as no container.
            if (containerNameOrId.isNullOrEmpty()) {
                if (pid == null || pid == 0L) throw ToolException("Must supply either a pid or a containerNameOrId.")
                forPid(it, pid)
            } else {
                // Here the pid is the in-container PID and may be null, in which case the topmost
                // JVM is used.
                forContainer(it, containerNameOrId, pid)
            }
        }
    }

    /** Looks up an attachable JVM by its (container) PID, or null if none matches. */
    fun findJvmByPid(pid: Long) = JvmLister.list(AttachOptions.Mode.DEFAULT).filterIsInstance<AgentProcess>()
        .firstOrNull { it.pid() == pid.toInt() }

    /**
     * Builds the ERROR [ToolResponse] for a failed attach, distinguishing a process
     * that has exited from one that is still running but cannot be attached to. For a
     * still-running JVM the message names attach-hostile JVM flags found on its command line.
     */
    fun attachFailure(attachProcessId: Long?): ToolResponse =
        if (RecordingSession.isProcessExited(attachProcessId)) {
            ToolResponse.newPrepareProfiling(StatusLevel.ERROR, "Could not find the PID $attachProcessId")
        } else {
            // No flag hint when the PID is null or nothing recognizable is found.
            val flags = attachProcessId?.let { describeProcessFlags(it) } ?: ""
            ToolResponse.newPrepareProfiling(StatusLevel.ERROR, "Cannot attach to PID $attachProcessId${flags}")
        }

    private fun describeProcessFlags(pid: Long): String {
        return try {
            // Arguments in cmdline are NUL-separated, so they are joined with spaces before
            // substring tests. If the file cannot be read, for example on a non-Linux system, the
            // hint is empty.
            val cmd = String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("/proc/$pid/cmdline")))
                .replace('\u0000', ' ')
            // The first match wins, so when both flags are present only PerfDisableSharedMem is
            // named. Each hint begins with ". " because it is appended after the PID sentence.
            when {
                "-XX:+PerfDisableSharedMem" in cmd ->
                    ". The JVM was started with -XX:+PerfDisableSharedMem, which hides it " +
                        "from the attach mechanism. Remove the flag and restart the JVM to profile it."

                "-XX:+DisableAttachMechanism" in cmd ->
                    ". The JVM was started with -XX:+DisableAttachMechanism, which disables the " +
                        "attach mechanism. Remove the flag and restart the JVM to profile it."

                "java" in cmd -> ". The JVM is not visible to the attach mechanism."
                else -> ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /** Returns the reason an attached JVM cannot be profiled right now, or null if it can. */
    fun describeBlocker(process: AgentProcess): String? = when {
        // Null compatibility counts as incompatible, while null offline or connected flags count
        // as false. The checks run in this order.
        true != process.isProtocolCompatible() -> "Another version of ZendeNo is connected."
        true == process.isOfflineMode() -> "The JVM is already profiled in offline mode."
        true == process.isConnected() -> "Another UI is already connected to the profiling agent."
        else -> null
    }

}
