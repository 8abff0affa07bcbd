/*
 * A plain data holder filled through its setters; only version, url, size and release notes have
 * getters for code to read back.
 */
package it.norbero.callforwarding_sdk.models;

/**
 * The latest firmware a device model can be upgraded to, as read from the firmware manifest.
 * Stored with Gson in the preferences.
 */
public class UCFAvailableFwInfo {
    /**
     * model, mandatory, checksum and minAppVersion have setters only; Gson writes fields directly,
     * so they are still kept in the stored JSON.
     */
    private String model;
    private String version;
    private boolean mandatory;
    private String url;
    /**
     * An int, so sizes above Integer.MAX_VALUE cannot be held.
     */
    private int size;
    private String checksum;
    private String minAppVersion;
    private String releaseNotes;

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setMinAppVersion(String minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }
}
