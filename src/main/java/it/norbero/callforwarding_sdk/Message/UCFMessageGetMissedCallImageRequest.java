/*
 * Request for the image of one missed call. The call is picked by the missed_call_ts value, which
 * is sent with the base request fields.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetMissedCallImageRequest extends UCFMessageRequest {

    public static final String TYPE = "get_missed_call_image_req";

    /**
     * Boxed, so it can be null. The no-arg constructor leaves it null.
     */
    @Expose
    @SerializedName("missed_call_ts")
    private Long missedCallTs;

    public UCFMessageGetMissedCallImageRequest() {
        super(TYPE);
    }

    public UCFMessageGetMissedCallImageRequest(UCFService service, Long missedCallTs) {
        super(TYPE, service);
        this.missedCallTs = missedCallTs;
    }

    /**
     * Sets a 10000 ms expiry and needs a non-null service with in-SIP credentials. The timestamp
     * is assigned after the base constructor has built the token.
     */
    public UCFMessageGetMissedCallImageRequest(UCFService service, String appSipAddress, Long missedCallTs, UCFMessageBaseListener listener) {
        super(TYPE, service.getId(), service.getInSipCredentials().getPassword(), service.getChannelNumber(), appSipAddress, 10000L, listener);
        this.missedCallTs = missedCallTs;
    }

    public Long getMissedCallTs() {
        return missedCallTs;
    }

    public void setMissedCallTs(Long missedCallTs) {
        this.missedCallTs = missedCallTs;
    }
}
