package com.zendeno.frontend.mcp.tools

// the delegate compares first, ties resolve by identifier
class TieBreakComparator(private val comparator: Comparator<Group>) : Comparator<Group> {
    override fun compare(a: Group, b: Group): Int {
        val result = comparator.compare(a, b)
        // Identifiers are compared as plain Strings, which is case-sensitive.
        return if (result != 0) result else a.identifier.compareTo(b.identifier)
    }
}
