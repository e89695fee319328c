package com.zendeno.frontend.mcp.support

import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.connection.AgentConnection
import com.zendeno.core.protocol.data.MBeanFilter
import com.zendeno.core.protocol.data.MBeanSnapshot
import com.zendeno.core.protocol.data.MBeanSnapshot.MBeanSnapshotEntry
import com.zendeno.frontend.mcp.ZendeNoMcpServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/**
 * Takes ad-hoc MBean snapshots on a live connection and accumulates them.
 */
class MBeanSnapshotTaker {

    /**
     * Copy-on-write lets getSnapshots hand out the live list, which callers can iterate while
     * takeSnapshot appends to it.
     */
    private val snapshotEntries = CopyOnWriteArrayList<MBeanSnapshotEntry>()

    /** All snapshots taken so far, in the order they were taken. */
    fun getSnapshots(): List<MBeanSnapshotEntry> = snapshotEntries

    /**
     * Takes a snapshot on the given connection, optionally filtered by a regex pattern.
     * Blocks until completion or until the 60 second timeout expires.
     *
     * @param connection the live agent connection
     * @param filterRegex optional regex to filter which MBeans are snapshotted; null for all
     * @param snapshotName optional custom name for the snapshot
     *
     * @return the number of MBeans captured by the snapshot
     */
    fun takeSnapshot(
        connection: AgentConnection,
        filterRegex: String?,
        snapshotName: String?,
    ): Int {
        val inclusionExpressions = if (filterRegex != null) {
            try {
                // Compiling here turns a bad regex into a ToolException before any request is
                // sent.
                arrayOf(Pattern.compile(filterRegex).matcher(""))
            } catch (e: PatternSyntaxException) {
                throw ToolException("invalid filter regular expression: ${e.description}")
            }
        } else null

        // Released by either callback, so the wait ends on a reply or an error.
        val latch = CountDownLatch(1)
        val result = AtomicReference<MBeanSnapshot?>()

        connection.requestSender().send(
            RequestType.MBEAN_SNAPSHOT,
            MBeanFilter(true, inclusionExpressions),
            null,
            MBeanSnapshot::class.java,
            { reply ->
                result.set(reply)
                latch.countDown()
            },
            { err ->
                ZendeNoMcpServer.logInfo("taking the MBean snapshot failed: $err")
                // On error, [result] stays null, so the check below reports a lost connection
                // instead of waiting out the timeout.
                latch.countDown()
            },
            null
        )

        if (!latch.await(60L, TimeUnit.SECONDS)) {
            throw ToolException("taking the MBean snapshot timed out")
        }

        val reply = result.get()
            ?: throw ToolException("taking the MBean snapshot failed: the connection to the agent was lost")

        val entries = reply.entries()!!
        // An empty reply records nothing and returns 0.
        val entry = entries.lastOrNull() ?: return 0
        val mbeanCount = entry.data().root().children().size
        // A new snapshot with no MBeans, for example when the filter matched none, is discarded.
        // The entries before it are still kept.
        if (mbeanCount == 0) {
            snapshotEntries.addAll(entries.dropLast(1))
            return 0
        }

        // The custom name goes only on the last entry, which is the one whose MBeans were counted.
        if (snapshotName != null) {
            entry.setName(snapshotName)
        }

        snapshotEntries.addAll(entries)
        return mbeanCount
    }
}
