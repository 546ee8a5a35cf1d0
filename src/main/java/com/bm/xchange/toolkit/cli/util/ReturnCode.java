/*
 * Result of a command run, together with the process exit code it maps to: 0, 1 or 2.
 */
package com.bm.xchange.toolkit.cli.util;

public enum ReturnCode {
    NO_ERROR(0),
    USER_ERROR(1),
    RESOURCE_ERROR(2);

    private final int exitCode;

    ReturnCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
