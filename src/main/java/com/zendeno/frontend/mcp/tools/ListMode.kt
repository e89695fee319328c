/*
 * Single-value enum passed as the view type for the thread listing.
 */
package com.zendeno.frontend.mcp.tools

enum class ListMode { LIST }
