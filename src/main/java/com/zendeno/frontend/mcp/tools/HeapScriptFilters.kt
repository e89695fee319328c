/*
 * Reads the filter-script parameters of a heap request and turns them into compiled scripts and
 * data-provider requests. filterHeapObjects optionally resolves a field path from the instances of
 * a class, compiles the filter script, wraps it with the base set in FilterCriteria and sends a
 * FILTER_HEAP_OBJECTS request. Compile failures and exceptions raised by scripts become
 * ToolExceptions that point to the script API resource. readFilterPath calls readFilterScript, so
 * a path without a script fails wherever the path is read, including in scriptCacheKey.
 */
package com.zendeno.frontend.mcp.tools

import com.ejt.codeeditor.compiler.CompileException
import com.zendeno.agent.scripts.HeapObjectFilterScript
import com.zendeno.agent.scripts.HeapObjectGroupScript
import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.data.HeapGroupData
import com.zendeno.core.comm.data.HeapObjectData
import com.zendeno.core.comm.heap.filter.FilterCriteria
import com.zendeno.core.comm.provider.DataProvider
import com.zendeno.core.model.ClassDescriptor
import com.zendeno.frontend.mcp.dump.HeapScriptApi
import com.zendeno.frontend.mcp.support.CompileErrors
import com.zendeno.frontend.mcp.support.SessionDataProvider
import com.zendeno.frontend.mcp.support.ToolException
import com.zendeno.script.compiler.ScriptCompiler
import java.io.IOException

/** Script-based filters and groupings for heap dump analysis. */
internal object HeapScriptFilters {

    /**
     * Appended to compile errors and to script exception messages, so every failure points at the
     * API description.
     */
    private val SCRIPT_API_HINT = "see the ${HeapScriptApi.uri()} resource for the script API"

    /** The request's filter script, or null when absent or blank. */
    fun readFilterScript(request: Map<*, *>): String? =
        request["filterScript"]?.toString()?.takeIf { it.isNotBlank() }

    /** The request's filter path; fails when set without a filter script, because the path navigates to the objects the script is evaluated on. */
    fun readFilterPath(request: Map<*, *>): String? {
        // The path is trimmed, and a blank path returns null before the script check, so a blank
        // path without a script is accepted.
        val path = request["filterPath"]?.toString()?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (readFilterScript(request) == null) {
            throw ToolException("'filterPath' requires 'filterScript' - the path navigates to the objects the script is evaluated on")
        }
        return path
    }

    /** Cache-key suffix distinguishing filter scripts; empty without a filter script. */
    fun scriptCacheKey(request: Map<*, *>): String {
        // Without a script the suffix is empty, so unfiltered requests keep their plain cache key.
        val script = readFilterScript(request) ?: return ""
        val path = readFilterPath(request).orEmpty()
        // For script "x" and path "a.b" the suffix is ":sx|a.b"; without a path it is ":sx|".
        return ":s$script|$path"
    }

    /** Filters the given objects with the compiled filter script. */
    fun filterHeapObjects(sdp: SessionDataProvider, instClass: List<ClassDescriptor>?, request: Map<*, *>, baseSetId: Int): HeapObjectData {
        // Callers are expected to check readFilterScript first; calling this without a script
        // fails.
        val script = readFilterScript(request) ?: throw ToolException("no filterScript")
        val path = readFilterPath(request)
        val pathObjects = if (path != null) {
            // Path navigation starts from the given class descriptors, so a path with no class is
            // rejected before any resolution.
            val cls = instClass ?: throw ToolException("'filterPath' requires 'class' - the path navigation starts from the instances of one class")
            FieldFilterBuilder.resolveFieldPath(sdp, cls, path)
        } else null
        val heapObjects = pathObjects ?: emptyList()
        // The fallback class is used only when there are no path objects, either because no path
        // was given or because the path resolved to nothing; it is the first entry of instClass.
        val fallbackClass = if (heapObjects.isEmpty()) instClass?.firstOrNull() else null
        val compiled = try {
            ScriptCompiler.compileFilter(script, fallbackClass, sdp.context.settings().scriptEnvironment())
        } catch (e: CompileException) {
            throw ToolException("the filterScript did not compile: ${CompileErrors.formatMessage(e.message, SCRIPT_API_HINT)}")
        } catch (e: IOException) {
            throw ToolException("the filterScript could not be compiled: ${e.message}")
        }
        // The compiled script and its payload travel with the base set id and the path objects in
        // a single criteria object.
        val filterCriteria = FilterCriteria.create(baseSetId, heapObjects, compiled.script() as HeapObjectFilterScript, compiled.payload())
        // The session context is cast to DataProvider to send the request.
        val result = (sdp.context as DataProvider).request(RequestType.FILTER_HEAP_OBJECTS, filterCriteria) as HeapObjectData
        // Exceptions thrown inside the script come back inside the result instead of being thrown,
        // so they have to be checked here.
        checkScriptResult(result, "filterScript")
        return result
    }

    /** Compiles a group script for grouping. */
    fun compileGroupScript(sdp: SessionDataProvider, instClass: ClassDescriptor?, script: String): ScriptCompiler.CompiledScript<HeapObjectGroupScript> =
        try {
            // Compile errors are mapped the same way as for filter scripts, naming groupScript
            // instead.
            ScriptCompiler.compileGrouping(script, instClass, sdp.context.settings().scriptEnvironment())
        } catch (e: CompileException) {
            throw ToolException("the groupScript did not compile: ${CompileErrors.formatMessage(e.message, SCRIPT_API_HINT)}")
        } catch (e: IOException) {
            throw ToolException("the groupScript could not be compiled: ${e.message}")
        }

    /** Throws when the script result carries an exception. */
    fun checkScriptResult(result: HeapObjectData, scriptName: String) {
        if (result.hasException()) {
            throw ToolException("the $scriptName threw an exception:\n${result.exceptionText()}\n$SCRIPT_API_HINT")
        }
    }

    /**
     * Same check for grouping results, with the same message format.
     */
    fun checkScriptResult(result: HeapGroupData, scriptName: String) {
        if (result.hasException()) {
            throw ToolException("the $scriptName threw an exception:\n${result.exceptionText()}\n$SCRIPT_API_HINT")
        }
    }
}
