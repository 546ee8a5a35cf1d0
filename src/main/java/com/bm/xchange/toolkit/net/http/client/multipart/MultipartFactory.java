/*
 * Hands out a fresh multipart builder on each call, so the boundaries of different requests never
 * mix.
 */
package com.bm.xchange.toolkit.net.http.client.multipart;

public class MultipartFactory {

    public MultipartFormDataBuilder newFormDataBuilder() {
        return new MultipartFormDataBuilder();
    }
}
