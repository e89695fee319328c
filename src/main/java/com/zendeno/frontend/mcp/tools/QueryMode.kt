package com.zendeno.frontend.mcp.tools

/** Selects the layer of an MBean view query: catalog, name list or attribute dump */
enum class QueryMode { CATALOG, NAMES, DATA }
