/*
 * Base for outgoing requests. It adds a timestamp, an authentication token, a channel number and
 * the URI for the reply. Both filling constructors set ts to the message id divided by 1000 and
 * the token to the SHA-1 of ts, a dollar sign and the in-SIP password. Any exception raised while
 * the fields are filled is printed and swallowed, so the fields after the failing step keep their
 * defaults.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageRequest extends UCFMessageBase {

    @Expose
    @SerializedName("ts")
    private long ts;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("channel")
    private int channelNumber;

    @Expose
    @SerializedName("response_uri")
    private String responseUri;

    public UCFMessageRequest(String type) {
        super(type);
    }

    public UCFMessageRequest(final String type, final String serviceId, final String password, final int channelNumber, final String appSipAddress, final long expiry, UCFMessageBaseListener listener) {
        super(type, expiry, listener);
        try {
            setServiceId(serviceId);
            // Integer division drops the last three digits. For example, an id of 123456789 gives
            // ts 123456, and the token is the hash of "123456$" followed by the password.
            ts = getId() / 1000;
            token = UCFUtils.calculateSHA1(ts + "$" + password);
            this.channelNumber = channelNumber;
            responseUri = appSipAddress;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public UCFMessageRequest(String type, UCFService service) {
        super(type);
        // A null service leaves ts at 0, token null, channel 0 and responseUri null.
        if(service == null){
            return;
        }
        try {
            setServiceId(service.getId());
            ts = getId() / 1000;
            token = UCFUtils.calculateSHA1(ts + "$" + service.getInSipCredentials().getPassword());
            channelNumber = service.getChannelNumber();
            // The reply address comes from the manager singleton's app-instance credentials rather
            // than from a parameter.
            responseUri = UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getResponseUri() {
        return responseUri;
    }

    public void setResponseUri(String responseUri) {
        this.responseUri = responseUri;
    }

}
