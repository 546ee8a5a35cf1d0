/*
 * Checked exception that carries a ReturnCode and a deferred action that prints the message to the
 * console. The first constructor formats the text twice: once into the exception message, trimmed
 * so that a trailing %n is dropped, and once at print time to the error stream. The second
 * constructor leaves the exception message null.
 */
package com.bm.xchange.toolkit.cli.util;

import com.bm.xchange.toolkit.cli.SystemConsole;

import java.util.function.Consumer;

/**
 * Ends a command with a return code and a message for the user.
 */
public class FatalCommandException extends Exception {
    private final ReturnCode returnCode;
    private final Consumer<SystemConsole> userMessage;

    public FatalCommandException(ReturnCode returnCode, String format, Object... args) {
        super(String.format(format, args).trim());
        this.returnCode = returnCode;
        this.userMessage = console -> console.error(format, args);
    }

    public FatalCommandException(ReturnCode returnCode, Consumer<SystemConsole> userMessage) {
        this.returnCode = returnCode;
        this.userMessage = userMessage;
    }

    public void printUserMessage(SystemConsole console) {
        userMessage.accept(console);
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
