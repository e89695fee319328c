package com.zendeno.frontend.mcp.support

/**
 * Exception whose [userMessage] is shown to the user when attaching to a containerized JVM fails.
 */
class ContainerAttachException(val userMessage: String) : Exception(userMessage)
