/*
 * Holds one alarm event. Most fields are filled from the JSON keys ts, sender, state, type,
 * call_type, topological_code and vds_types, while callers set the service id and name and the two
 * emergency flags. The alarm time is kept as a string in DATE_FORMAT: getTime() builds it once
 * from the ts seconds and caches it, and the local-format getters pass that string with
 * DATE_FORMAT to UCFUtils. getType() maps the raw type string to the Type enum, and getId() joins
 * getSpecificSender() with the time.
 */
package it.norbero.callforwarding_sdk.models;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.UCFUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UCFAlarm implements Serializable {
    /**
     * Each constant's int value equals its declared position, from 0 to 16, so getValue() and
     * ordinal() currently agree.
     */
    public enum Type {
        ALARM_UNKNOWN(0),
        ALARM_ALL(1),
        ALARM_PANIC(2),
        ALARM_FIRE(3),
        ALARM_GAS(4),
        ALARM_FLOODING(5),
        ALARM_INTRUSION(6),
        ALARM_COERCION(7),
        ALARM_TAMPER(8),
        ALARM_HELP(9),
        ALARM_SYSTEM_FAILURE(10),
        ALARM_DOOR_FORCED(11),
        ALARM_DOOR_LEFT_OPEN(12),
        ALARM_BURGLAR(13),
        ALARM_LOW_BATTERY(14),
        ALARM_GENERIC(15),
        ALARM_TECHNOLOGICAL(16);

        private final int value;

        Type(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /**
     * String constants for the two state values named here. getState() returns the raw string, so
     * compare it to these with equals().
     */
    public static class StateType {
        public static final String ACTIVE = "active";
        public static final String RESET = "reset";
    }

    /**
     * Pattern shared by getTime(), getDateTime() and every local-format getter. Changing it
     * changes how stored time strings are written and parsed.
     */
    public static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    private String time;
    @SerializedName("ts")
    @Expose
    private Long ts;

    String serviceId;
    String serviceName;
    @SerializedName("sender")
    @Expose
    String sender;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("type")
    @Expose
    private String typeString;
    @SerializedName("call_type")
    @Expose
    String callType;
    @SerializedName("topological_code")
    @Expose
    String topologicalCode;
    @SerializedName("vds_types")
    @Expose
    private String uptkTypes;

    /**
     * Neither flag comes from JSON. Both start false in the constructor and change only through
     * their setters.
     */
    private boolean emergencyCallEnabled;
    private boolean emergencyAutoInsertionEnabled;

    public static final String ALARM_PREFIX = "ALRM_";

    /**
     * time may be null or empty, in which case getTime() later derives it from ts.
     */
    public UCFAlarm(String time) {
        this.time = time;

        emergencyCallEnabled = false;
        emergencyAutoInsertionEnabled = false;
    }

    /**
     * Reads the field time directly rather than getTime(), so the id depends on whether getTime()
     * has already cached a value. For example, serviceId "s1", type "fire_alarm", sender "A" and
     * no topological code give "s1fire_alarmA" followed by the time string.
     */
    public String getId() {
        String specificSender = getSpecificSender();
        if(specificSender == null)
            return time;
        else
            return specificSender + time;
    }

    /**
     * Exact, case-sensitive match on the raw type string. A null or unrecognised string yields
     * ALARM_UNKNOWN. Some keys end in "_alarm" and others do not, so a new key must be copied
     * exactly.
     */
    public Type getType() {
        Type type = Type.ALARM_UNKNOWN;
        if(typeString != null) {
            if(typeString.equals("unknown_alarm"))
                type = Type.ALARM_UNKNOWN;
            else if(typeString.equals("all_alarm"))
                type = Type.ALARM_ALL;
            else if(typeString.equals("panic_alarm"))
                type = Type.ALARM_PANIC;
            else if(typeString.equals("fire_alarm"))
                type = Type.ALARM_FIRE;
            else if(typeString.equals("gas_alarm"))
                type = Type.ALARM_GAS;
            else if(typeString.equals("flooding"))
                type = Type.ALARM_FLOODING;
            else if(typeString.equals("intrusion"))
                type = Type.ALARM_INTRUSION;
            else if(typeString.equals("coercion"))
                type = Type.ALARM_COERCION;
            else if(typeString.equals("tamper"))
                type = Type.ALARM_TAMPER;
            else if(typeString.equals("help"))
                type = Type.ALARM_HELP;
            else if(typeString.equals("system_failure"))
                type = Type.ALARM_SYSTEM_FAILURE;
            else if(typeString.equals("door_forced"))
                type = Type.ALARM_DOOR_FORCED;
            else if(typeString.equals("door_left_open"))
                type = Type.ALARM_DOOR_LEFT_OPEN;
            else if(typeString.equals("burglar"))
                type = Type.ALARM_BURGLAR;
            else if(typeString.equals("low_battery"))
                type = Type.ALARM_LOW_BATTERY;
            else if(typeString.equals("generic_alarm"))
                type = Type.ALARM_GENERIC;
            else if(typeString.equals("technological_alarm"))
                type = Type.ALARM_TECHNOLOGICAL;
        }
        return type;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getSender() {
        return sender;
    }

    /**
     * With no sender this returns serviceName alone, which may be null. Otherwise it returns, for
     * example, "Gate - Home" for sender "Gate" and service name "Home".
     */
    public String getShownSender() {
        if(sender == null || sender.isEmpty())
            return serviceName;
        else
            return sender + " - " + serviceName;
    }

    /**
     * Null parts become empty strings and no separator is inserted, so different field splits can
     * give the same result: "ab"+"c" and "a"+"bc" both yield "abc".
     */
    public String getSpecificSender() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(serviceId == null ? "" : serviceId);
        stringBuilder.append(typeString == null ? "" : typeString);
        stringBuilder.append(sender == null ? "" : sender);
        stringBuilder.append(topologicalCode == null ? "" : topologicalCode);

        return stringBuilder.toString();
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getTime() {
        // ts is in seconds, hence the multiplication by 1000; for example ts 90 becomes 90000 ms.
        // The text uses the device's default time zone and locale, and it is cached in time. After
        // that, changing ts does not change the result unless time is cleared with setTime().
        if(TextUtils.isEmpty(time) && ts != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ts*1000);
            time = formatter.format(calendar.getTime());
        }
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Date getDateTime() {
        Date dt;
        // A stored time string is parsed through UCFUtils. Otherwise the date comes straight from
        // ts seconds without caching anything into time.
        if(!TextUtils.isEmpty(time))
            dt = UCFUtils.getDateTime(time, DATE_FORMAT);
        else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ts * 1000);
            dt = calendar.getTime();
        }
        return dt;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getShortLocalDateTimeString() {
        return UCFUtils.getLocalDateTimeString(getTime(), DATE_FORMAT, DateFormat.SHORT);
    }

    public String getMediumLocalDateTimeString() {
        return UCFUtils.getLocalDateTimeString(getTime(), DATE_FORMAT, DateFormat.MEDIUM);
    }

    public String getShortLocalDateString(boolean showYear) {
        return UCFUtils.getLocalDateString(getTime(), DATE_FORMAT, DateFormat.SHORT, showYear);
    }

    public String getMediumLocalDateString(boolean showYear) {
        return UCFUtils.getLocalDateString(getTime(), DATE_FORMAT, DateFormat.MEDIUM, showYear);
    }

    public String getShortLocalTimeString() {
        return UCFUtils.getLocalTimeString(getTime(), DATE_FORMAT, DateFormat.SHORT);
    }

    public String getMediumLocalTimeString() {
        return UCFUtils.getLocalTimeString(getTime(), DATE_FORMAT, DateFormat.MEDIUM);
    }

    public String getCallType() {
        return callType;
    }

    /**
     * Stores the value that getCallType() returns, the same field read from the call_type JSON
     * key.
     */
    public void add_device_2UC(String callType) {
        this.callType = callType;
    }

    public String getTopologicalCode() {
        return topologicalCode;
    }

    public void setTopologicalCode(String topologicalCode) {
        this.topologicalCode = topologicalCode;
    }

    public String getUptkTypes() {
        return uptkTypes;
    }

    public void setUptkTypes(String uptkTypes) {
        this.uptkTypes = uptkTypes;
    }

    public boolean isEmergencyCallEnabled() {
        return emergencyCallEnabled;
    }

    public void setEmergencyCallEnabled(boolean emergencyCallEnabled) {
        this.emergencyCallEnabled = emergencyCallEnabled;
    }

    public boolean isEmergencyAutoInsertionEnabled() {
        return emergencyAutoInsertionEnabled;
    }

    public void setEmergencyAutoInsertionEnabled(boolean emergencyAutoInsertionEnabled) {
        this.emergencyAutoInsertionEnabled = emergencyAutoInsertionEnabled;
    }
}
