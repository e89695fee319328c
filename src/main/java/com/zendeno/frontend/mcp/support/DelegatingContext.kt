package com.zendeno.frontend.mcp.support

import com.zendeno.core.model.CallNode
import com.zendeno.core.data.classes.ClassRegistry
import com.zendeno.core.model.session.SnapshotClassRegistry

/**
 * Decorates a [Session]: the class registry comes from [resolver], and the ids
 * of every call tree built by the delegate are remapped in place through
 * [resolver] before the tree is returned.
 */
internal class DelegatingContext(
    private val delegate: Session,
    private val resolver: DescriptorCache,
) : Session by delegate {
    /**
     * Every member not overridden here is forwarded to the delegate unchanged.
     */
    override fun classRegistry(): ClassRegistry = resolver.descriptorSource

    override fun loadTree(dataType: PerformanceDataType): CallNode {
        val callTree = delegate.loadTree(dataType)
        // Ids are remapped against the delegate's registry, which built them, before the tree
        // leaves this method. The tree is changed in place, and a registry that is not a
        // SnapshotClassRegistry fails the cast.
        resolver.remapIds(callTree, delegate.classRegistry() as SnapshotClassRegistry)
        return callTree
    }
}
