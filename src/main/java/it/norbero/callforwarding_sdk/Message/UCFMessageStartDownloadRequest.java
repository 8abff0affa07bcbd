/*
 * Request that tells the device to start a firmware download. On top of the base request it adds
 * the target version, the download URL, the protocol, the size and whether progress updates are
 * refreshed automatically. The full constructor first lets the base class fill the timestamp,
 * token, channel and reply address from the service, and then sets the five download fields.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageStartDownloadRequest extends UCFMessageRequest {

    public static final String TYPE = "start_download_req";

    @Expose
    @SerializedName("fw_version")
    private String firmwareVersion;

    @Expose
    @SerializedName("url")
    private String firmwareDownloadUrl;

    @Expose
    @SerializedName("protocol")
    private String firmwareDownloadProtocol;

    /**
     * A primitive long, so it is 0 when the no-arg constructor is used or the size is never set.
     */
    @Expose
    @SerializedName("size")
    private long firmwareDownloadSize;

    /**
     * Sent under the JSON key auto_refresh, while the accessors use the field name.
     */
    @Expose
    @SerializedName("auto_refresh")
    private boolean firmwareDownloadProgressEnabled;

    public UCFMessageStartDownloadRequest() {
        super(TYPE);
    }

    /**
     * No argument is checked, and a null service skips only the base fields. The five download
     * fields are still assigned.
     */
    public UCFMessageStartDownloadRequest(UCFService service, String firmwareVersion, String firmwareDownloadUrl, String firmwareDownloadProtocol, long firmwareDownloadSize, boolean firmwareDownloadProgressEnabled) {
        super(TYPE, service);
        this.firmwareVersion = firmwareVersion;
        this.firmwareDownloadUrl = firmwareDownloadUrl;
        this.firmwareDownloadProtocol = firmwareDownloadProtocol;
        this.firmwareDownloadSize = firmwareDownloadSize;
        this.firmwareDownloadProgressEnabled = firmwareDownloadProgressEnabled;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareDownloadProtocol() {
        return firmwareDownloadProtocol;
    }

    public void setFirmwareDownloadProtocol(String firmwareDownloadProtocol) {
        this.firmwareDownloadProtocol = firmwareDownloadProtocol;
    }

    public String getFirmwareDownloadUrl() {
        return firmwareDownloadUrl;
    }

    public void setFirmwareDownloadUrl(String firmwareDownloadUrl) {
        this.firmwareDownloadUrl = firmwareDownloadUrl;
    }

    public long getFirmwareDownloadSize() {
        return firmwareDownloadSize;
    }

    public void setFirmwareDownloadSize(long firmwareDownloadSize) {
        this.firmwareDownloadSize = firmwareDownloadSize;
    }

    public boolean isFirmwareDownloadProgressEnabled() {
        return firmwareDownloadProgressEnabled;
    }

    public void setFirmwareDownloadProgressEnabled(boolean firmwareDownloadProgressEnabled) {
        this.firmwareDownloadProgressEnabled = firmwareDownloadProgressEnabled;
    }
}
