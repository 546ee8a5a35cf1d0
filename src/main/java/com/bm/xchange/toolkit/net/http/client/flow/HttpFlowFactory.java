/*
 * The returned handler decodes the body with the charset from the Content-Type header, falling
 * back to UTF-8.
 */
package com.bm.xchange.toolkit.net.http.client.flow;

import java.net.http.HttpResponse;

public class HttpFlowFactory {

    public HttpResponse.BodyHandler<String> responseOfString() {
        return HttpResponse.BodyHandlers.ofString();
    }
}
