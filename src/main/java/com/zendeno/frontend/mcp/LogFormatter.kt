/*
 * Formats java.util.logging records as a local-time timestamp, the level, the short logger name in
 * brackets and the message, followed by the stack trace when the record carries a thrown
 * exception.
 */
package com.zendeno.frontend.mcp

import java.io.PrintWriter
import java.io.StringWriter
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

internal class LogFormatter : Formatter() {
    override fun format(record: LogRecord): String {
        val ts = timestampFormatter.format(record.instant)
        val level = record.level.localizedName
        // Keeps only the text after the last dot, so a logger named a.b.Server shows as [Server];
        // a null name gives an empty string and the brackets are skipped.
        val loggerSimpleName = record.loggerName?.substringAfterLast('.') ?: ""
        val message = formatMessage(record)

        val sb = StringBuilder()
        sb.append(ts).append(' ').append(level).append(' ')
        if (loggerSimpleName.isNotEmpty()) {
            sb.append('[').append(loggerSimpleName).append("] ")
        }
        sb.append(message).append('\n')
        if (record.thrown != null) {
            val sw = StringWriter()
            record.thrown.printStackTrace(PrintWriter(sw))
            sb.append(sw)
        }
        return sb.toString()
    }

    private val timestampFormatter = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH)
            .withZone(ZoneId.systemDefault())
}
