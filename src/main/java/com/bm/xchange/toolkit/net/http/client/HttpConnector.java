/*
 * Sends requests from builders and checks a response's status and content type against what the
 * caller accepts.
 */
package com.bm.xchange.toolkit.net.http.client;

import com.bm.xchange.toolkit.net.http.HttpStatus;
import com.bm.xchange.toolkit.net.http.client.auth.AuthException;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Set;

public class HttpConnector {

    /**
     * Builds the client and the request as they stand and sends the request.
     */
    public <T> HttpResponse<T> send(HttpClient.Builder clientBuilder, HttpRequest.Builder requestBuilder,
            HttpResponse.BodyHandler<T> bodyHandler) throws IOException, InterruptedException {
        // Both builders are built on every call, so headers set earlier on a shared request
        // builder stay in force; setHeader replaces a header of the same name.
        return clientBuilder.build().send(requestBuilder.build(), bodyHandler);
    }

    /**
     * 401 and 403 end in AuthException; a status outside statuses, or a content type (its
     * parameters aside) outside contentTypes, in UnexpectedResponseException.
     */
    public void verifyResponseBasic(HttpResponse<?> response, Set<HttpStatus> statuses, Set<String> contentTypes) {
        // Credential refusals are checked first, so a 401 or 403 throws AuthException even when
        // the caller listed that status as accepted.
        int status = response.statusCode();
        if (status == HttpStatus.UNAUTHORIZED.statusCode() || status == HttpStatus.FORBIDDEN.statusCode()) {
            throw new AuthException("the site answered " + status + " to " + response.request().uri());
        }
        // Only the media type is compared, lower-cased and without parameters: "Application/JSON;
        // charset=UTF-8" becomes "application/json". A reply with no Content-Type header becomes
        // "" and fails every check.
        String contentType = response.headers().firstValue("Content-Type").orElse("");
        String mediaType = contentType.split(";")[0].trim().toLowerCase();
        if (statuses.stream().noneMatch(s -> s.statusCode() == status) || !contentTypes.contains(mediaType)) {
            throw new UnexpectedResponseException("Unexpected response from " + response.request().uri() + ": status "
                    + status + ", content type '" + contentType + "'");
        }
    }
}
