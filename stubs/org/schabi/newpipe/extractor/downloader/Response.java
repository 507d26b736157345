/*
 * Stand-in for the extractor library's Response (see NewPipe.java). StreamInfo reads only the
 * code and the body.
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public class Response {
    private final int responseCode;
    private final String responseBody;

    /**
     * Unlike the library's Response, this one drops the message, headers and latest url.
     */
    public Response(int responseCode, String responseMessage,
                    Map<String, List<String>> responseHeaders, String responseBody,
                    String latestUrl) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int responseCode() { return responseCode; }

    public String responseBody() { return responseBody; }
}
