package com.bm.xchange.toolkit.spi;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.spi.ToolCLI;

/**
 * Entry point of a toolkit tool: the tool names its command line, and runAsMain runs it over the
 * standard streams.
 */
public interface ToolMain {

    ToolCLI getCLI();

    default void runAsMain(String[] args) {
        SystemConsole console = new SystemConsole(System.console(), System.in, System.out, System.err);
        System.exit(getCLI().run(console, args).getExitCode());
    }
}
