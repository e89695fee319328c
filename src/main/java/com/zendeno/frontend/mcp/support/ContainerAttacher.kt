/*
 * Finds a Docker container as soon as the attacher is built, first by exact name or id and then by
 * a unique id prefix, and turns lookup failures into ContainerAttachException. Listing JVMs
 * selects that container on the client before searching it, so listJvms or findJvm supplies the
 * AgentProcess that attach or attachFromFile needs. One AttachCallback serves both container
 * selection and config-file attach; it keeps suggested download paths and ignores progress. The
 * companion builds the ToolResponse values for the attaching, missing-JVM and failed states.
 */
package com.zendeno.frontend.mcp.support

import com.ejt.shared.net.protocol.io.ProtocolWriter
import com.install4j.api.context.DefaultUnattendedProgressInterface
import com.install4j.runtime.installer.helper.content.Downloader
import com.zendeno.download.DownloadSpec
import com.zendeno.attach.AgentProcess
import com.zendeno.attach.container.AttachClient
import com.zendeno.attach.errors.AttachException
import com.zendeno.attach.container.ContainerBackend
import com.zendeno.attach.container.ContainerInfo
import com.zendeno.attach.container.ContainerQuery
import com.zendeno.attach.container.result.AttachResult
import com.zendeno.attach.container.download.DownloadListener
import com.zendeno.attach.container.download.TransferProgress
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import java.io.File

/**
 * Attaches to a JVM inside a Docker container.
 *
 * Resolves the [containerNameOrId] by name, id or unique id prefix, lists the attachable JVMs in the
 * container and provides [attach]/[attachFromFile] to attach to one of them.
 */
class ContainerAttacher(containerNameOrId: String) {
    /**
     * Docker output lines from the client go to the server's info log through logDockerOutput.
     */
    private val client = AttachClient(ContainerBackend.DOCKER, ::logDockerOutput)
    private val callback = AttachCallback()

    /**
     * Resolved once, at construction; an exact name or id match wins before any prefix matching,
     * so a full id is never reported as ambiguous.
     */
    private val container: ContainerInfo = run {
        try {
            val containers = client.query(ContainerQuery.CONTAINERS).filterIsInstance<ContainerInfo>()
            containers.firstOrNull { it.name() == containerNameOrId || it.id() == containerNameOrId }
                ?: containers.filter { it.id().startsWith(containerNameOrId) }
                    .let {
                        // A prefix that matches two or more container ids throws here instead of
                        // picking one; zero matches fall through to the not-found error.
                        when (it.size) {
                            0 -> null
                            1 -> it.single()
                            else -> throw ContainerAttachException("ID prefix '$containerNameOrId' matches more than one container")
                        }
                    }
                ?: throw ContainerAttachException("Cannot find container with name or id '$containerNameOrId'")
        } catch (e: AttachException) {
            // A client error without a detail message becomes an exception with an empty user
            // message.
            throw ContainerAttachException(e.detailMessage() ?: "")
        }
    }

    val protocolWriter: ProtocolWriter
        get() = client.protocolWriter()

    fun listJvms(): List<AgentProcess> {
        // The container is selected again on every call, before the JVM search.
        client.selectContainer(container, callback)
        return client.findJvms(false, ::isVerbose).filterIsInstance<AgentProcess>()
    }

    fun findJvm(id: Long?): AgentProcess? {
        if (id != null) {
            // The requested id is compared with each JVM's pid widened to Long; no match returns
            // null.
            return listJvms().firstOrNull { it.pid().toLong() == id }
        }
        // Without an id, the JVM with the lowest pid is chosen, e.g. pid 1 over pid 57; an empty
        // list gives null.
        return listJvms().minByOrNull { it.pid() }
    }

    fun attach(jvm: AgentProcess, options: String = ""): AttachResult {
        // Options default to an empty string and go to the client unchanged.
        return client.attachJvm(jvm, options)
    }

    fun attachFromFile(jvm: AgentProcess, jfsFile: File) {
        // Uses the shared callback and, unlike attach, returns no result.
        client.attachWithConfigFile(jvm, jfsFile, false, callback)
    }

    /** Download listener that ignores progress and keeps the suggested download path. */
    class AttachCallback : DownloadListener {
        override fun onProgress(progress: TransferProgress, done: Long, total: Long) {
        }

        override fun resolveDownloadPath(suggestedPath: String, file: File, spec: DownloadSpec): String {
            return suggestedPath
        }

        override fun createDownloader(): Downloader {
            // A new Downloader with an unattended progress interface is made on each call.
            return Downloader(3, DefaultUnattendedProgressInterface())
        }
    }

    companion object AttachErrors {
        /** Status response while the profiler attaches to the containerized JVM. */
        val attachingStatus: ToolResponse =
            ToolResponse.newCheckStatus(SessionStatus.ATTACHING, "The profiler is currently attaching to the containerized JVM.")

        /**
         * The message names the pid only when one was requested.
         */
        fun noJvmFound(containerName: String, pid: Long?): ToolResponse {
            return if (pid != null)
                ToolResponse.newPrepareProfiling(SessionStatus.ERROR, "Cannot find a attachable JVM with NSpid $pid in container '$containerName'")
            else
                ToolResponse.newPrepareProfiling(SessionStatus.ERROR, "Cannot find a attachable JVM in container '$containerName'")
        }

        fun attachFailed(error: Exception): ToolResponse {
            // The error is logged before it is converted, so the server log keeps the whole
            // exception while the response carries only its text.
            ZendeNoMcpServer.instance.logError(error)
            // AttachException supplies its detail message; any other exception supplies its
            // toString.
            val detailMessage = if (error is AttachException) error.detailMessage() else error.toString()
            return ToolResponse.newPrepareProfiling(
                SessionStatus.ERROR,
                "An error occurred while attaching to the containerized JVM: $detailMessage"
            )
        }

        private fun logDockerOutput(line: String) {
            ZendeNoMcpServer.instance.logInfo("docker output: $line")
        }

        /**
         * Always false, so the JVM search runs non-verbose.
         */
        private fun isVerbose(): Boolean {
            return false
        }
    }

}
