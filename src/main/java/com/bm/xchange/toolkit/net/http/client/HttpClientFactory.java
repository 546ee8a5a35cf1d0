/*
 * Each call returns a new builder, so callers can configure a client or request without affecting
 * others.
 */
package com.bm.xchange.toolkit.net.http.client;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;

public class HttpClientFactory {
    /**
     * Limits only how long the connection setup may take, not the whole exchange.
     */
    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

    public HttpClient.Builder newClientBuilder() {
        return HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT);
    }

    public HttpRequest.Builder newRequestBuilder() {
        return HttpRequest.newBuilder();
    }
}
