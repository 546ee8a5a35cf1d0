package com.bm.xchange.toolkit.workspace;

import java.io.IOException;

public class InvalidSettingValueException extends IOException {

    public InvalidSettingValueException(String message) {
        super(message);
    }
}
