/*
 * Turns compiler output into one message: cuts from the first Classpath line, falls back to a
 * fixed text when blank, appends any suffix.
 */
package com.zendeno.frontend.mcp.support

object CompileErrors {
fun formatMessage(output: String?, suffix: String?): String {
    val trimmed: String = output?.substringBefore("\nClasspath:")?.trim().orEmpty()
    val message: String = if (trimmed.isBlank()) "unknown compilation error" else trimmed
    return if (suffix != null) "$message - $suffix" else message
}
}
