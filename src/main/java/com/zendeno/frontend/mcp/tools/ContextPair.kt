/*
 * Pairs a required session with an optional baseline session for tool handlers.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.support.Session

class ContextPair(val session: Session, val baseline: Session?)
