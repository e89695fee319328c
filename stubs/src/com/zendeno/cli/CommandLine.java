// Stand-in for the profiler host's command line base (the host can't be had): option parsing,
// -h/--help usage and the run hook.
package com.zendeno.cli;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandLine {
    public static final PrintStream out = System.out;

    public abstract void printUsage();

    public boolean allowsNoArguments() {
        return false;
    }

    public abstract void run();

    public OptionsHandler getOptionsHandler() {
        return new OptionsHandler(this);
    }

    public void exit(int status) {
        System.exit(status);
    }

    /** Parses the arguments and runs the command; -h or --help prints the usage instead. */
    public void execute(String[] args) {
        if (args.length == 0 && !allowsNoArguments()) {
            printUsage();
            return;
        }
        for (String arg : args) {
            if (arg.equals("-h") || arg.equals("--help")) {
                printUsage();
                return;
            }
        }
        try {
            getOptionsHandler().parseArgs(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            exit(1);
            return;
        }
        run();
    }

    public static class OptionsHandler {
        private final CommandLine commandLine;
        private final Map<String, Boolean> options = new LinkedHashMap<>();

        public OptionsHandler(CommandLine commandLine) {
            this.commandLine = commandLine;
        }

        public Object addOption(String name) {
            options.put(name, null);
            return name;
        }

        public Object getValue(Object option) {
            return options.get(option);
        }

        /** A registered option given by its name or with a leading "-" is set to true; anything else is an error. */
        public void parseArgs(String[] args) {
            for (String arg : args) {
                String name = arg.startsWith("-") ? arg.substring(1) : arg;
                if (!options.containsKey(name)) {
                    throw new IllegalArgumentException("Unknown option: " + arg);
                }
                options.put(name, Boolean.TRUE);
            }
        }
    }
}
