/*
 * Builds a multipart/form-data body in memory. Each added part is written at once as a delimiter
 * line, headers, a blank line, the content and a CRLF, and build appends the closing delimiter.
 */
package com.bm.xchange.toolkit.net.http.client.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data body (RFC 7578) of file parts.
 */
public class MultipartFormDataBuilder {
    /**
     * "----toolkit" followed by the 32 hex digits of a random UUID. The same value must appear in
     * the request's Content-Type header, so take that header from getContentTypeHeaderValue on
     * this same builder.
     */
    private final String boundary = "----toolkit" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public String getContentTypeHeaderValue() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public MultipartFormDataBuilder addPart(InputStream content, String name, String fileName, String contentType)
            throws IOException {
        String header = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n";
        body.write(header.getBytes(StandardCharsets.UTF_8));
        // The whole stream is copied into memory; it is left open for the caller to close.
        content.transferTo(body);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /**
     * The buffer is not cleared, so calling build again yields the same parts plus a new closing
     * delimiter, and parts added later are included.
     */
    public HttpRequest.BodyPublisher build() {
        byte[] parts = body.toByteArray();
        byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[parts.length + end.length];
        System.arraycopy(parts, 0, all, 0, parts.length);
        System.arraycopy(end, 0, all, parts.length, end.length);
        return HttpRequest.BodyPublishers.ofByteArray(all);
    }
}
