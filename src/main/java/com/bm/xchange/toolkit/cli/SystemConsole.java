package com.bm.xchange.toolkit.cli;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The user's console: messages on the output and error streams, and lines read from the terminal
 * when there is one, else from the input stream, so that answers can be piped.
 */
public class SystemConsole {
    private final Console terminal;
    private final BufferedReader in;
    private final PrintWriter out;
    private final PrintWriter err;

    public SystemConsole(Console terminal, InputStream in, PrintStream out, PrintStream err) {
        this.terminal = terminal;
        this.in = new BufferedReader(new InputStreamReader(in));
        this.out = new PrintWriter(out, true);
        this.err = new PrintWriter(err, true);
    }

    public PrintWriter getOut() {
        return out;
    }

    public PrintWriter getErr() {
        return err;
    }

    public void printf(String format, Object... args) {
        out.printf(format, args);
    }

    public void error(String format, Object... args) {
        err.printf(format, args);
    }

    /** Returns null at the end of the input. */
    public String readLine(String prompt) throws IOException {
        if (terminal != null) {
            return terminal.readLine("%s", prompt);
        }
        printf("%s", prompt);
        return in.readLine();
    }

    /** Reads without echo on a terminal; returns null at the end of the input. */
    public char[] readPassword(String prompt) throws IOException {
        if (terminal != null) {
            return terminal.readPassword("%s", prompt);
        }
        String line = readLine(prompt);
        return line == null ? null : line.toCharArray();
    }
}
