/*
 * Entry point for the jpmcp command. It registers an init option, checks the profiling agent and
 * enables framework settings. It then either runs client initialization and exits, or prepares the
 * client and serves MCP over the stdout stream given to the constructor. initRequested is set only
 * inside parseArgs, so run sees null when arguments were never parsed.
 */
package com.zendeno.frontend.mcp

import com.ejt.framework.settings.FrameworkSettings
import com.install4j.api.screens.MessageStatus
import com.install4j.runtime.installer.helper.console.ConsoleImpl
import com.zendeno.attach.AgentPaths
import com.zendeno.attach.errors.AttachException
import com.zendeno.cli.CommandLine
import com.zendeno.frontend.mcp.client.ClientInitializer
import com.zendeno.frontend.mcp.client.ClientSetup
import java.io.PrintStream
import kotlin.system.exitProcess

class McpCommandLine(private val stdout: PrintStream) : CommandLine() {
    private val handler = InitOptionsHandler()

    override fun printUsage() {
        // Usage goes to CommandLine.out, not to the stdout stream held for the server, and exit(0)
        // follows immediately after it.
        CommandLine.out.println(
            """
                        |Usage: jpmcp [options]
                        |
                        |jpmcp is a MCP server that provides profiling and snapshot analysis capabilities to 
                        |AI agents. Recording settings are chosen by the AI agent for each session.
                        |
                        |Options:
                        |  -h, --help                   Show this help message and exit.
                        |
                        |If started without arguments, the server runs with sensible defaults.""".trimMargin()
        )
        exit(0)
    }

    override fun allowsNoArguments(): Boolean = true

    override fun run() {
        // The agent check comes first because it ends the process on failure, before settings are
        // enabled or any client or server setup starts.
        verifyAgent()
        FrameworkSettings.instance.setEnabled(true)
        // initRequested stays null when "init" is absent, so only an explicit true runs client
        // initialization and exits. Anything else starts the server on stdout.
        if (handler.initRequested == true) {
            ClientInitializer.initialize()
            exit(0)
        } else {
            ClientSetup.prepare()
            ZendeNoMcpServer.runServer(stdout)
        }
    }

    /**
     * Prints the problem to the console and exits the process with status 1 if the agent check fails.
     */
    private fun verifyAgent() {
        try {
            AgentPaths.verify()
        } catch (e: AttachException) {
            val consoleImpl = ConsoleImpl.getInstance()
            // Both the short summary and the full exception message are printed as error lines.
            consoleImpl.println(e.summary(), MessageStatus.ERROR)
            consoleImpl.println(e.message, MessageStatus.ERROR)
            exitProcess(1)
        }
    }

    override fun getOptionsHandler(): CommandLine.OptionsHandler = handler

    private inner class InitOptionsHandler : CommandLine.OptionsHandler(this@McpCommandLine) {
        var initRequested: Boolean? = null
            private set

        override fun parseArgs(args: Array<out String>) {
            // The option has to be registered before super.parseArgs so the base parser recognizes
            // it, and its value is read back right after parsing.
            val arg = addOption("init")
            super.parseArgs(args)
            initRequested = getValue(arg) as Boolean?
        }
    }
}
