/*
 * Narrows probe call trees for the MCP probe tools and classifies their frames. applyFilter runs
 * the config's text filter through TreeFilter. applyMethodFilters compiles the payload patterns
 * and hands a match predicate to PayloadFilter. The frame helpers read the FrameType from the
 * class descriptor. No state is kept between calls.
 */
package com.zendeno.frontend.mcp.support

import com.ejt.framework.text.MatchOptions
import com.zendeno.agent.probe.matching.PatternMatcher
import com.zendeno.agent.probe.matching.PatternStyle
import com.zendeno.api.platform.util.SignatureParser
import com.zendeno.core.model.CallNode
import com.zendeno.core.calltree.CallTree
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.tree.FrameType
import com.zendeno.core.calltree.TextFilter
import com.zendeno.core.calltree.methods.MethodRef
import com.zendeno.core.filter.FilterTarget
import com.zendeno.core.filter.PayloadFilter
import com.zendeno.core.util.TreeFilter
import com.zendeno.core.data.classes.ClassRegistry

/**
 * Probe call tree filtering for the MCP server's probe tools.
 */
object ProbeFilters {

    /** Applies the text filter of [config] to [callTree]; returns [callTree] unchanged if that filter is blank. */
    fun applyFilter(
        callTree: CallNode,
        config: PerformanceDataType,
        classRegistry: ClassRegistry,
        timeFilter: Boolean,
        disabledMethods: Iterable<MethodRef>,
    ): CallNode {
        // A blank filter returns the very same tree instance, so callers can't rely on receiving a
        // separate filtered tree.
        if (config.filter.isBlank()) {
            return callTree
        }
        // Matching ignores case and isn't restricted to whole words.
        val options = MatchOptions()
            .ignoreCase(true)
            .wholeWord(false)
            .mode(
                if (config.filter.contains("*") || config.filter.contains("?")) {
                    MatchOptions.MatchMode.WILDCARD
                } else {
                    MatchOptions.MatchMode.EXACT
                },
            )
        val filter: TextFilter = TextFilter(config.filter, options)
        return TreeFilter.apply(
            callTree,
            classRegistry,
            timeFilter,
            classRegistry.defaultSettings(),
            disabledMethods,
            TextFilter.DEFAULT,
            filter,
            FilterTarget.DEFAULT,
            false,
            false,
        )
    }

    /** Filters [callTree] by the payload patterns of [config]; returns it unchanged if there are none. */
    fun applyMethodFilters(callTree: CallTree, config: PerformanceDataType): CallNode {
        // With no patterns, the tree is returned without pruning.
        if (config.payloadFilter.isEmpty()) {
            return callTree as CallNode
        }
        // Patterns are compiled once up front, so each payload value is checked against ready
        // matchers, and it passes if any one of them matches.
        val matchers = config.payloadFilter.asSequence().map { it.toProbeMatcher() }.toList()
        return PayloadFilter.apply(
            callTree as CallNode,
            { matchers.matchesAny(it) },
            config.resolveMetric,
        )
    }

    /**
     * A frame can be filtered if it is a JVM frame or a framework frame.
     */
    fun isFilterable(element: ClassInfo?): Boolean =
        isJvmFrame(element) || FrameType.isFramework(element?.descriptor()?.frameType())

    fun isJvmFrame(element: ClassInfo?): Boolean =
        FrameType.isJvm(element?.descriptor()?.frameType())

    /**
     * Human-readable method description for a [FrameType.LABEL] or JVM frame,
     * otherwise null.
     */
    fun describeMethod(element: ClassInfo?): String? {
        val frameType = element?.descriptor()?.frameType()
        // LABEL frames yield just the method name, while JVM frames yield className.methodName
        // followed by the verbose argument text that SignatureParser produces.
        return when {
            frameType == FrameType.LABEL -> element?.methodName
            isJvmFrame(element) -> {
                val args = SignatureParser.getVerboseArguments(element?.methodSignature)
                "${element?.descriptor()?.className()}.${element?.methodName}$args"
            }
            else -> null
        }
    }

    private fun String.toProbeMatcher(): PatternMatcher =
        PatternMatcher(this, true, PatternStyle.STANDARD, false).compile()

    /**
     * This stops at the first matching pattern.
     */
    private fun List<PatternMatcher>.matchesAny(value: String): Boolean = any { it.matches(value) }
}
