package com.zendeno.frontend.mcp.support

import com.zendeno.agent.comm.AgentCallContext
import com.zendeno.core.analysis.ProfilingDataSource
import com.zendeno.core.analysis.filtering.ResultFilterEngine
import com.zendeno.core.comm.RequestType
import com.zendeno.core.data.aggregation.AggregationOptions
import com.zendeno.core.model.aggregation.AggregationType
import com.zendeno.core.data.source.CommResponse
import com.zendeno.core.model.CallNode
import com.zendeno.core.model.FilteredTree

/**
 * Filters [CallNode] trees with the session's filter settings.
 */
object ResultFilter {
    /**
     * The id and responseType arguments are not used. Every request is served by the session's
     * dump session.
     */
    class ProfilingDataProvider(private val provider: SessionDataProvider) : ProfilingDataSource {
        override fun <P : CommResponse> getProfilingData(
            id: Long,
            requestType: RequestType,
            callContext: AgentCallContext?,
            responseType: Class<P>
        ): P? = provider.context.request(requestType, callContext) as? P
    }

    /**
     * Checks whether [InlineAsyncSupport.recordedTypeNames] finds entries for the session's categories.
     *
     * @param session snapshot session
     * @return `true` when at least one entry is found
     */
    fun hasResults(session: SnapshotSession): Boolean =
        InlineAsyncSupport.recordedTypeNames(session.currentStatus()).isNotEmpty()

    /**
     * Runs the result filter engine over [root] and stores the resulting thread count in [dataProvider].
     *
     * @param root unfiltered call-tree root
     * @param dataProvider snapshot runtime to query for profiling data
     * @return filtered result
     */
    fun runQuery(root: CallNode, aggregate: Boolean, includeAll: Boolean, dataProvider: SessionDataProvider) : FilteredTree {
        // A new filter is created from the session settings for every query, so later setting
        // changes apply to the next call.
        val engine = ResultFilterEngine(
            dataProvider.context.snapshot,
            dataProvider.session.createFilter(),
            aggregate,
            includeAll,
            AggregationType.DEFAULT,
            AggregationOptions(),
            ProfilingDataProvider(dataProvider)
        )

        // The second flag is the inverse of aggregate.
        val result = engine.filter(root, !aggregate, false, dataProvider.classRegistry())

        // This is set as a side effect before the tree is built, so callers can read the thread
        // count after runQuery returns.
        dataProvider.threadCount = result.getThreadCount()

        return result.toTree(true, false)
    }
}
