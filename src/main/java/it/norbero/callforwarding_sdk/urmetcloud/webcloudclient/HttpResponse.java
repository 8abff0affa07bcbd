/*
 * Immutable: the values are set only in the constructors.
 */
package it.norbero.callforwarding_sdk.urmetcloud.webcloudclient;

/**
 * Status code and body text of one HTTP exchange, copied out of the OkHttp response before it is
 * closed. The no-argument form is the placeholder a caller holds until a request returns.
 */
public class HttpResponse {
    private int code;
    private String body;

    public HttpResponse() {
        // Code 0 falls outside 200 to 299, so the placeholder never counts as successful.
        this(0, "");
    }

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    /**
     * True for a 2xx status, as OkHttp's Response.isSuccessful().
     */
    public boolean isSuccessful() {
        // For example 204 passes and 304 fails.
        return code >= 200 && code < 300;
    }
}
