package com.zendeno.frontend.mcp.support

/**
 * Types of queries that can be executed on a heap dump.
 *
 * @property mcpName the snake_case name of the query type
 */
enum class HeapQueryType(val mcpName: String) {
    BIGGEST_OBJECTS("biggest_objects"),
    RETAINED_CLASSES("retained_classes"),
    CLASSES("classes"),
    INSTANCES("instances"),
    REFERENCES("references"),
    SIZES("sizes"),
    OBJECT_SET("object_set");

    /**
     * String templates and joins show the snake_case name, so BIGGEST_OBJECTS prints as
     * "biggest_objects".
     */
    override fun toString() = mcpName
}
