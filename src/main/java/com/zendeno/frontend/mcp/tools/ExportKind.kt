/*
 * Lists three export kinds: grouped model, catalog and dump.
 */
package com.zendeno.frontend.mcp.tools

enum class ExportKind { GROUPED_MODEL, CATALOG, DUMP }
