/*
 * Two result presentations: a hotspot list or a call tree.
 */
package com.zendeno.frontend.mcp.support

enum class ViewMode { HOTSPOTS, TREE }
