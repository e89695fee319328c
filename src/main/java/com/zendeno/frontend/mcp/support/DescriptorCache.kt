/*
 * Interns class and method descriptors taken from a lookup into one shared ID space, deduplicated
 * by value rather than by the source IDs. remapIds walks a call tree and rewrites each node's
 * method ID through resolveMethodId, which interns the method and, before it, the method's class.
 * The descriptorSource registry serves the interned descriptors by ID or predicate and hands name
 * lookup and formatting to the translator providers. The two synchronized intern methods guard the
 * shared counter and maps.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.agent.util.collections.LongLongMap
import com.zendeno.agent.util.collections.LongMapper
import com.zendeno.agent.util.collections.LongObjectMap
import com.zendeno.core.comm.format.FrameFormatter
import com.zendeno.core.data.classes.ClassRegistry
import com.zendeno.core.data.source.DescriptorLookup
import com.zendeno.core.data.classes.NameTranslator
import com.zendeno.core.data.source.stream.EntryStream
import com.zendeno.core.model.CallNode
import com.zendeno.core.model.ClassDescriptor
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.tree.FrameType
import com.zendeno.core.model.RecordedEntry
import com.zendeno.core.model.SessionState
import com.zendeno.core.util.NodeVisitorAdapter
import java.util.function.Consumer
import java.util.function.Predicate
import java.util.stream.Stream

/**
 * Assigns IDs to class and method descriptors and caches them by name, signature and type.
 */
class DescriptorCache(private val javaScriptProviders: () -> List<NameTranslator> = { emptyList() }) {

    fun remapIds(root: CallNode, lookup: DescriptorLookup) {
        root.accept(object : NodeVisitorAdapter<CallNode>() {
            // Caches results for this traversal only, so each distinct source ID is resolved once
            // per remapIds call.
            private val ids = LongLongMap()
            private val resolver = LongMapper { resolveMethodId(it, lookup) }

            override fun postVisit(node: CallNode) {
                node.setMethodId(ids.computeIfAbsent(node.getMethodId(), resolver))
            }
        })
    }

    private fun resolveMethodId(methodId: Long, lookup: DescriptorLookup): Long {
        // ID 0 and IDs the lookup doesn't know both map to 0.
        if (methodId == 0L) return 0L
        val methodDesc = lookup.getMethodDesc(methodId) ?: return 0L
        return internMethodDesc(methodDesc).getId()
    }

    @Synchronized
    private fun internClassDesc(classDesc: ClassDescriptor): ClassDescriptor {
        // A null name becomes "" and a null type becomes NONE, so these share an entry with
        // classes that really have those values.
        val key = ClassIdentifier(
            classDesc.getName() ?: "",
            classDesc.getComponentType() ?: FrameType.NONE
        )
        // nextId is shared by classes and methods, so no class and method share an ID; the
        // incoming descriptor's own ID is dropped.
        return classesByKey.getOrPut(key) {
            ClassDescriptor(nextId++, key.componentType, key.name, classDesc.isInterface())
                .also { desc -> classDescById.put(desc.getId(), desc) }
        }
    }

    @Synchronized
    private fun internMethodDesc(methodDesc: ClassInfo): ClassInfo {
        // The class is interned first so its new ID can go into the method key; a method without a
        // class is keyed with class ID 0.
        val classDesc = methodDesc.getClassDesc()?.let(::internClassDesc)
        val key = MethodIdentifier(
            methodDesc.getMethodName() ?: "",
            methodDesc.getMethodSignature() ?: "",
            classDesc?.getId() ?: 0L
        )
        // The same name and signature under two different class IDs gives two separate entries.
        return methodsByKey.getOrPut(key) {
            ClassInfo(nextId++, key.name, key.signature, classDesc)
                .also { desc -> methodDescById.put(desc.getId(), desc) }
        }
    }

    val descriptorSource: ClassRegistry = object : ClassRegistry {
        override fun getCurrentState(): SessionState = this@DescriptorCache.currentState

        override fun getClassDesc(id: Long): ClassDescriptor? = classDescById.get(id)

        override fun getMethodDesc(id: Long): ClassInfo? = methodDescById.get(id)

        // Scans every interned descriptor and returns the first match, or null.
        override fun findClassDesc(predicate: Predicate<ClassDescriptor>): ClassDescriptor? =
            classDescById.values().firstOrNull { predicate.test(it) }

        override fun findMethodDesc(predicate: Predicate<ClassInfo>): ClassInfo? =
            methodDescById.values().firstOrNull { predicate.test(it) }

        // Entries aren't kept here, so the entry and load methods return empty or null.
        override fun entries(): EntryStream = EntryStream(Stream.empty())

        override fun loadClassDesc(id: Long): ClassDescriptor? = null

        override fun getEntry(id: Long): RecordedEntry? = null

        override fun forEachEntry(consumer: Consumer<RecordedEntry>) = Unit

        override fun loadMethodDesc(id: Long): ClassInfo? = null

        override fun getNames(name: String?): List<*> = fetchFromProviders(name)

        // Uses the first translator whose result isn't null or empty, or null if none has one.
        override fun formatName(name: String?, formatter: FrameFormatter?): String? =
            javaScriptProviders().firstNotNullOfOrNull { translator ->
                translator.formatName(name, formatter).takeIf { formatted -> !formatted.isNullOrEmpty() }
            }
    }

    @Volatile
    var currentState: SessionState = SessionState.DEFAULT

    private val methodsByKey = HashMap<MethodIdentifier, ClassInfo>()
    private val classesByKey = HashMap<ClassIdentifier, ClassDescriptor>()
    private var nextId = 1L
    private val classDescById = LongObjectMap<ClassDescriptor>()
    private val methodDescById = LongObjectMap<ClassInfo>()

    // Must come after the maps and nextId above, since Kotlin runs initializers in source order.
    // The IDs passed in are ignored: with nextId at 1 the class gets ID 1 and the method ID 2.
    init {
        // Registers a synthetic placeholder method together with its class
        internMethodDesc(ClassInfo(1L, "", "()V", ClassDescriptor(1L, FrameType.SYNTHETIC, "_zendeno_synthetic", false)))
    }

    // Takes the first non-empty list from the providers, or an empty list.
    private fun fetchFromProviders(name: String?): List<*> = javaScriptProviders().firstNotNullOfOrNull { translator ->
        translator.getNames(name).takeIf { names -> names.isNotEmpty() }
    } ?: emptyList<Any>()

    private data class ClassIdentifier(val name: String, val componentType: FrameType)
    private data class MethodIdentifier(val name: String, val signature: String, val classId: Long)
}
