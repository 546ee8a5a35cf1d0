package com.bm.xchange.toolkit.cli.util;

import java.io.IOException;

/**
 * Input given by the user that cannot be used, such as a blank password.
 */
public class InvalidInputException extends IOException {

    public InvalidInputException(String message) {
        super(message);
    }
}
