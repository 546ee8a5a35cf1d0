package com.bm.xchange.toolkit.net.http.client;

/**
 * A remote site answered with a status or a content type that the call does not take.
 */
public class UnexpectedResponseException extends RuntimeException {

    public UnexpectedResponseException(String message) {
        super(message);
    }
}
