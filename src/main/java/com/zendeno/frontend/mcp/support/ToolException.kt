/*
 * Exception carrying a tool error message, declared for example by categoryRequired when a
 * subsystem was not recorded.
 */
package com.zendeno.frontend.mcp.support

class ToolException(message: String) : Exception(message)
