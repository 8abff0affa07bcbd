/*
 * Gson-mapped reply that lists missed calls along with device details: MAC address, firmware
 * version, uid, channel, the latest image and whether snapshots are enabled. The missed-call list
 * starts empty, and getMissedCalls swaps a null list for a new empty one, so callers can iterate
 * the result without a null check.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFMissedCall;

import java.util.ArrayList;
import java.util.List;

public class UCFMessageGetMissedCallsResponse extends UCFMessageResponse {

    public static final String TYPE = "get_missed_calls_resp";

    @Expose
    @SerializedName("mac")
    private String macAddress;

    @Expose
    @SerializedName("fw_version")
    private String firmwareVersion;

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("channel")
    private int channelNumber;

    /**
     * Starts empty, but setMissedCalls(null) or an explicit JSON null can still make it null.
     */
    @Expose
    @SerializedName("missed_calls")
    private List<UCFMissedCall> missedCalls = new ArrayList<>();

    @Expose
    @SerializedName("latest_image")
    private String latestImage;

    /**
     * False unless the reply sets snapshot_enabled.
     */
    @Expose
    @SerializedName("snapshot_enabled")
    private boolean snapshotEnabled = false;

    public UCFMessageGetMissedCallsResponse() {
        super(TYPE);
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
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

    /**
     * Stores the new empty list in the field rather than returning a temporary one, so anything
     * added to the returned list stays in this response.
     */
    public List<UCFMissedCall> getMissedCalls() {
        if (missedCalls == null) {
            missedCalls = new ArrayList<>();
        }
        return missedCalls;
    }

    public void setMissedCalls(List<UCFMissedCall> missedCalls) {
        this.missedCalls = missedCalls;
    }

    public String getLatestImage() {
        return latestImage;
    }

    public void setLatestImage(String latestImage) {
        this.latestImage = latestImage;
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotEnabled = snapshotEnabled;
    }

}
