/*
 * Gson-mapped reply to service verification that gives a SIP address, a uid and a channel number.
 * These stay null or 0 until deserialization or a setter fills them.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UCFMessageServiceVerificationResponse extends UCFMessageResponse {

    public static final String TYPE = "service_verification_resp";

    /**
     * The field and its accessors keep the underscored JSON name sip_address.
     */
    @Expose
    @SerializedName("sip_address")
    private String sip_address;

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("channel")
    private int channelNumber;

    public UCFMessageServiceVerificationResponse() {
        super(TYPE);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getSip_address() {
        return sip_address;
    }

    public void setSip_address(String sip_address) {
        this.sip_address = sip_address;
    }
}
