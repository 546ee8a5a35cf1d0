package com.bm.xchange.toolkit.net.http.client.auth;

import com.bm.xchange.toolkit.net.http.client.UnexpectedResponseException;

/**
 * A remote site refused the request's credentials (401 or 403).
 */
public class AuthException extends UnexpectedResponseException {

    public AuthException(String message) {
        super(message);
    }
}
