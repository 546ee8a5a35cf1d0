/*
 * Immutable connection details for a remote site. Under basic auth, the client id and secret may
 * be null and the token URL is null.
 */
package com.bm.xchange.toolkit.net.http.client.conf;

import java.net.URI;

/**
 * A remote site: its URL and the OAuth client the toolkit signs in with.
 */
public class RemoteConf {
    private final URI url;
    private final String clientId;
    private final String clientSecret;
    private final URI tokenUrl;

    public RemoteConf(URI url, String clientId, String clientSecret, URI tokenUrl) {
        this.url = url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenUrl = tokenUrl;
    }

    public URI getUrl() {
        return url;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public URI getTokenUrl() {
        return tokenUrl;
    }
}
