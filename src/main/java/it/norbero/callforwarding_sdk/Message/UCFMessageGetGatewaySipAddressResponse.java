/*
 * Gson-mapped reply that gives the gateway's SIP address, whether it is alive, its uid and its
 * channel number. Each value stays at its default until deserialization or a setter fills it.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UCFMessageGetGatewaySipAddressResponse extends UCFMessageResponse {

    public static final String TYPE = "get_gateway_sip_address_resp";

    @Expose
    @SerializedName("sip_address")
    private String sip_address;

    /**
     * False by default, so a reply that omits the alive key reads as not alive.
     */
    @Expose
    @SerializedName("alive")
    private boolean alive = false;

    @Expose
    @SerializedName("uid")
    private String uid;

    /**
     * Read from the JSON key channel, and 0 when the key is absent.
     */
    @Expose
    @SerializedName("channel")
    private int channelNumber;

    public UCFMessageGetGatewaySipAddressResponse() {
        super(TYPE);
    }

    /**
     * The accessors keep the underscored field name sip_address.
     */
    public String getSip_address() {
        return sip_address;
    }

    public void setSip_address(String sip_address) {
        this.sip_address = sip_address;
    }

    public boolean getAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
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

}
