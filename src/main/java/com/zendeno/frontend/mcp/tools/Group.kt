/*
 * One inspection result row; setNumber stays null when the row carries no object set.
 */
package com.zendeno.frontend.mcp.tools

data class Group(
    val identifier: String,
    val count: Long,
    val size: Long,
    val setNumber: Int?
)
