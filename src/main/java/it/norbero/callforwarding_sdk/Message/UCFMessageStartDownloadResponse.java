/*
 * Reply to a start-download request with no payload beyond the base result code.
 */
package it.norbero.callforwarding_sdk.Message;

public class UCFMessageStartDownloadResponse extends UCFMessageResponse {

    public static final String TYPE = "start_download_resp";

    public UCFMessageStartDownloadResponse() {
        super(TYPE);
    }

}
