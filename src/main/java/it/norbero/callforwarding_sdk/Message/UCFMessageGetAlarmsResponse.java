/*
 * Holds the reply to an alarms query: channel number, uid and the alarm list, read from the JSON
 * keys "channel", "uid" and "alarms".
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * response to get the latest alarms list
 */
public class UCFMessageGetAlarmsResponse extends UCFMessageResponse {
    /**
     * string to put as TYPE in json
     */
    public static final String TYPE = "get_alarms_resp";

    @Expose
    @SerializedName("channel")
    private int channelNumber;

    @Expose
    @SerializedName("uid")
    private String uid;

    /**
     * Starts empty, but a JSON null or setAlarms(null) can leave it null, which getAlarms then
     * repairs.
     */
    @Expose
    @SerializedName("alarms")
    private List<UCFAlarm> alarms = new ArrayList<>();

    public UCFMessageGetAlarmsResponse(){ super(TYPE); }


    public String getUid(){
        return uid;
    }
    public void setUid( String val){
        uid = val;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public List<UCFAlarm> getAlarms() {
        // Replaces null with an empty list on demand, so callers never get null; the returned list
        // is the message's own, so changes made to it are kept.
        if(alarms==null){
            alarms = new ArrayList<UCFAlarm>();
        }
        return alarms;
    }

    public void setAlarms(List<UCFAlarm> val){
        alarms = val;
    }
}
