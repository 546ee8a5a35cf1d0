/*
 * Template for toolkit commands. run validates every parsed option against getValidOptionNames
 * before anything else, answers --help without loading anything, then loads the bootstrap conf and
 * the workspace, and passes both to the subclass's runInternal. A workspace that fails to load
 * ends the run with RESOURCE_ERROR before runInternal is reached, so runInternal always receives a
 * present workspace from this path. Subclasses supply the aliases and usage text and reuse the
 * shared help-printing helpers.
 */
package com.bm.xchange.toolkit.cli.spi;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Parses the arguments, checks the options against getValidOptionNames, answers --help, loads the
 * bootstrap conf and the workspace, then hands on to runInternal.
 */
public abstract class AbstractToolCLI implements ToolCLI {
    public static final String HELP_OPTION = "--help";

    private final BootstrapConfLoader bootstrapConfLoader;
    /**
     * Protected so that subclasses can load or reload workspaces themselves.
     */
    protected final WorkspaceLoader workspaceLoader;
    protected final FileSystem fileSystem;

    protected AbstractToolCLI(BootstrapConfLoader bootstrapConfLoader, WorkspaceLoader workspaceLoader,
            FileSystem fileSystem) {
        this.bootstrapConfLoader = Objects.requireNonNull(bootstrapConfLoader);
        this.workspaceLoader = Objects.requireNonNull(workspaceLoader);
        this.fileSystem = Objects.requireNonNull(fileSystem);
    }

    public abstract ReturnCode runInternal(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf,
            Optional<Workspace> workspace);

    /**
     * Subclasses that accept more options should include HELP_OPTION in their set, or --help is
     * rejected as an invalid option.
     */
    @Override
    public Set<String> getValidOptionNames() {
        return Set.of(HELP_OPTION);
    }

    @Override
    public ReturnCode run(SystemConsole console, String[] args) {
        ProgramInput input = new ProgramInput(args);
        // Validation comes before the help check, so "--help --bogus" reports the bad option and
        // returns USER_ERROR instead of printing help.
        for (String option : input.getOptions().keySet()) {
            if (!getValidOptionNames().contains(option)) {
                console.error("%s is not a valid option.%n", option);
                return printUsageForError(console);
            }
        }
        if (input.isOptionEnabled(HELP_OPTION)) {
            printUsage(console.getOut(), "");
            return ReturnCode.NO_ERROR;
        }
        // The bootstrap conf is loaded only after validation and help, so a bad option or --help
        // never reads the toolkit.home system property.
        BootstrapConf bootstrapConf = bootstrapConfLoader.load();
        Workspace workspace;
        try {
            workspace = workspaceLoader.load(bootstrapConf);
        } catch (IOException e) {
            console.error("Cannot load the workspace in %s: %s%n", bootstrapConf.getHome(), e.getMessage());
            return ReturnCode.RESOURCE_ERROR;
        }
        return runInternal(console, input, bootstrapConf, Optional.of(workspace));
    }

    /**
     * Usage after an error goes to the error stream, while --help prints to the output stream.
     */
    protected ReturnCode printUsageForError(SystemConsole console) {
        printUsage(console.getErr(), "");
        return ReturnCode.USER_ERROR;
    }

    /**
     * The syntax line is indented by the caller's indentation and its description by eight more
     * spaces; printHelpOption below uses four.
     */
    protected void printHelpSyntax(PrintWriter pw, String indentation, String alias) {
        pw.printf("%s%s --help%n", indentation, alias);
        pw.printf("%s        Prints this help.%n", indentation);
    }

    protected void printHelpOption(PrintWriter pw, String indentation) {
        pw.printf("%s%s%n", indentation, HELP_OPTION);
        pw.printf("%s    Prints this help.%n", indentation);
    }

    /**
     * Prints the arguments and options given, as -v shows them.
     */
    protected void outputValues(SystemConsole console, ProgramInput input) {
        // Arguments are numbered from 0. Options keep the order of their first appearance, and a
        // valueless option prints as "null".
        for (int i = 0; i < input.getNumArguments(); i++) {
            console.printf("Argument %d: %s%n", i, input.getArgument(i));
        }
        for (Map.Entry<String, String> option : input.getOptions().entrySet()) {
            console.printf("Option %s = %s%n", option.getKey(), option.getValue());
        }
    }
}
