/*
 * Gson-mapped message that carries a list of stored alarms together with the call id, MAC address
 * and device name they belong to. Unlike the other responses, it can be built directly from all
 * five values. It also keeps its own channelSipUsername, which the overridden accessors read and
 * write.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFAlarm;

import java.util.List;

public class UCFMessageOldAlarmsResponse extends UCFMessageResponse {

    /**
     * This type string has no _resp suffix, unlike the other responses here.
     */
    public static final String TYPE = "old_alarms";

    @Expose
    @SerializedName("callId")
    private String callId;

    @Expose
    @SerializedName("mac")
    private String macAddress;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("alarms")
    private List<UCFAlarm> alarms;

    /**
     * Has no Expose annotation, so a Gson instance limited to exposed fields neither writes nor
     * reads it. Only the constructor or the setter sets it.
     */
    private String channelSipUsername;

    public UCFMessageOldAlarmsResponse() {
        super(TYPE);
    }

    public UCFMessageOldAlarmsResponse(final String callId, final String macAddress, final String name, final String channelSipUsername, final List<UCFAlarm> alarms) {
        super(TYPE);
        this.callId = callId;
        this.macAddress = macAddress;
        this.name = name;
        this.channelSipUsername = channelSipUsername;
        this.alarms = alarms;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns this class's own field, not a value from the base class.
     */
    @Override
    public String getChannelSipUsername() {
        return channelSipUsername;
    }

    @Override
    public void setChannelSipUsername(String channelSipUsername) {
        this.channelSipUsername = channelSipUsername;
    }

    public List<UCFAlarm> getAlarms() {
        return alarms;
    }

    public void setAlarms(List<UCFAlarm> alarms) {
        this.alarms = alarms;
    }
}
