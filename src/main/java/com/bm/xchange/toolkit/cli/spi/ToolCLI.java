/*
 * Contract for one toolkit command: its aliases, the options it accepts, its usage text, and a run
 * that maps the arguments to a ReturnCode.
 */
package com.bm.xchange.toolkit.cli.spi;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ReturnCode;

import java.io.PrintWriter;
import java.util.Set;

public interface ToolCLI {

    Set<String> getAliases();

    Set<String> getValidOptionNames();

    void printUsage(PrintWriter pw, String indentation);

    ReturnCode run(SystemConsole console, String[] args);
}
