/*
 * Holds a reply reporting the call service's state, with timestamps ts and wifi_on_ts, and formats
 * wifi_on_ts as hours and minutes only in the Wi-Fi-off state.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UCFMessageCallMeServiceStateResponse extends UCFMessageResponse {
    /**
     * string to put as TYPE in json
     */
    public static final String TYPE = "call_me_service_state_resp";

    /**
     * Values of state; when "state" is absent from the JSON the int stays 0, which reads as
     * ST_UNREGISTERED.
     */
    public static final int ST_UNREGISTERED = 0;
    public static final int ST_REGISTERED = 1;
    public static final int ST_WIFI_OFF_INTERVAL = 2;

    private static final int MILLISEC_IN_SEC = 1000;

    @Expose
    @SerializedName("ts")
    private Long ts;

    @Expose
    @SerializedName("wifi_on_ts")
    private Long wifi_on_ts;

    @Expose
    @SerializedName("state")
    private int state;


    /**
     * default c'tor
     */
    public UCFMessageCallMeServiceStateResponse(){
        super(TYPE);
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public Long getWifyOnTs() {
        return wifi_on_ts;
    }

    /**
     * Returns "" for any other state. For state 2, wifi_on_ts is taken as seconds: 3600 becomes
     * 3,600,000 ms and is shown as HH:mm in the default time zone. A null wifi_on_ts throws
     * NullPointerException on unboxing.
     */
    public String getFormattedWifiOnTs(){
        String formattedWifiOnTs = "";

        if(state==ST_WIFI_OFF_INTERVAL) {
            Date date = new Date(wifi_on_ts * MILLISEC_IN_SEC);
            formattedWifiOnTs = new SimpleDateFormat("HH:mm").format(date);
        }
        return formattedWifiOnTs;
    }

    public void setWifyOnTs(Long ts) {
        this.wifi_on_ts = ts;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
