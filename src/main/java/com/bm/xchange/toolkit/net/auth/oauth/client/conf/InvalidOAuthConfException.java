package com.bm.xchange.toolkit.net.auth.oauth.client.conf;

import java.io.IOException;

/**
 * A site file that lacks a value the remote connection needs.
 */
public class InvalidOAuthConfException extends IOException {

    public InvalidOAuthConfException(String message) {
        super(message);
    }
}
