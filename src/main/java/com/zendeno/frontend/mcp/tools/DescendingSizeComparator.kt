package com.zendeno.frontend.mcp.tools

// orders groups by shallow size descending
class DescendingSizeComparator : Comparator<Group> {
    /**
     * The arguments are swapped to get descending order. compareTo avoids the overflow a
     * subtraction of two Long sizes could cause.
     */
    override fun compare(a: Group, b: Group): Int = b.size.compareTo(a.size)
}
