/*
 * Holds one missed call. The time, ts, skip_snapshot, call_type and caller fields are filled from
 * JSON, while callers set the service id and name and the snapshot data. Time text uses the
 * yyyy-MM-dd HH:mm:ss pattern and, when empty, is built once from ts seconds and cached. The date
 * and local-format getters all parse getTime() through UCFUtils. compareDateTime() places entries
 * with no parsable date after dated ones. skip_snapshot overrides the snapshot flag.
 */
package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.UCFUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UCFMissedCall implements Serializable {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @SerializedName("time")
    @Expose
    private String time;
    @SerializedName("ts")
    @Expose
    private Long ts;
    @SerializedName("skip_snapshot")
    @Expose
    private Long skip_snapshot;

    String serviceId;
    String serviceName;
    @SerializedName("call_type")
    @Expose
    String callType;
    @SerializedName("caller")
    @Expose
    String caller;

    private boolean snapshotAvailable;
    private String base64Snapshot;

    /**
     * Uses getTime(), so an empty time is first filled from ts. Without a service id the id is
     * just the time string.
     */
    public String getId() {
        if(serviceId != null)
            return serviceId + getTime();
        else
            return getTime();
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

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getTime() {
        // Both null and "" count as missing. If ts is also null, the method returns whatever time
        // holds.
        if(time == null || time.equals("")) {
            if(ts != null) {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
                Calendar calendar = Calendar.getInstance();
                // ts is in seconds; for example ts 60 becomes 60000 ms, formatted in the default
                // time zone and cached in time.
                calendar.setTimeInMillis(ts * 1000);
                time = formatter.format(calendar.getTime());
            }
        }
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Date getDateTime() {
        return UCFUtils.getDateTime(getTime(), DATE_FORMAT);
    }

    /**
     * Null dates sort after real ones: this date null and the argument non-null gives 1, the
     * reverse gives -1, and both null gives 0. Otherwise the result is plain Date order.
     */
    public int compareDateTime(Date dateTime) {
        Date dt = UCFUtils.getDateTime(getTime(), DATE_FORMAT);
        if(dt == null && dateTime == null)
            return 0;
        else if(dt == null && dateTime != null)
            return 1;
        else if(dt != null && dateTime == null)
            return -1;
        else
            return dt.compareTo(dateTime);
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

    public boolean isSnapshotAvailable() {
        // The Long is unboxed against the int literal, so this is a numeric test. Only a value of
        // 1 forces false; null, 0 or any other value fall back to the flag set through
        // setSnapshotAvailable().
        if(skip_snapshot != null && skip_snapshot == 1)
            return false;
        else
            return snapshotAvailable;
    }

    public void setSnapshotAvailable(boolean snapshotAvailable) {
        this.snapshotAvailable = snapshotAvailable;
    }

    public String getBase64Snapshot() {
        return base64Snapshot;
    }

    public void setBase64Snapshot(String base64Snapshot) {
        this.base64Snapshot = base64Snapshot;
    }

    public Long getSkipSnapshot() {
        return skip_snapshot;
    }

    public void setSkipSnapshot(Long skip_snapshot) {
        this.skip_snapshot = skip_snapshot;
    }
}
