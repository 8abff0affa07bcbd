/*
 * Immutable: the constructor is the only place the values are set.
 */
package it.norbero.callforwarding_sdk.urmetcloud.webcloudclient;

/**
 * Outcome of one cloud API call: a WebCloudClient.WebCloudResult code and the data that goes with
 * it, either the response body for the caller to parse or an empty string.
 */
public class WebCloudResponse {
    /**
     * Read as a WebCloudClient.WebCloudResult code; the class itself does not check the value.
     */
    private int result;
    private String data;

    public WebCloudResponse(int result, String data) {
        this.result = result;
        this.data = data;
    }

    public int getResult() {
        return result;
    }

    public String getData() {
        return data;
    }
}
