/*
 * Holds the fields of a cloud push notification, built from a string key/value map by
 * createFromMap. The factory copies each known key into a setter. It fills a sentinel channel
 * number when "channel_number" is missing and derives a fallback relation name from that number.
 * It also parses the shareable flag as a boolean. The Actions constants list the action strings a
 * notification may carry.
 */
package it.norbero.callforwarding_sdk.urmetcloud;

import java.io.Serializable;
import java.util.Map;

public class UCFCloudPushNotification implements Serializable {
    /**
     * String constants for the action field; createFromMap copies "action" as given and does not
     * check it against these values.
     */
    public static class Actions {
        public static final String REPLACE_DEVICE =  "replace_device";
        public static final String SUSPEND_CHANNEL = "suspend_channel";
        public static final String RESTORE_CHANNEL = "restore_channel";

        public static final String SET_MASTER_USER = "set_master_user";
        public static final String REMOVE_MASTER_USER = "remove_master_user";
        public static final String SET_NEW_SHARING = "set_new_sharing";
        public static final String SUSPEND_SHARING = "suspend_sharing";
        public static final String RESTORE_SHARING = "restore_sharing";
        public static final String REMOVE_SHARING = "remove_sharing";
        public static final String REMOVE_MY_RELATION = "remove_my_relation";
    }

    private String source;
    private String action;

    private String userID;
    private String deviceModel;
    private String deviceUID;
    /**
     * -9999 is the sentinel for "no channel number"; createFromMap sets it explicitly when the key
     * is absent.
     */
    private int deviceChannelNumber = -9999;
    private String deviceChannelRelationName;

    private String sharingSender;
    private String sharingReceiver;

    private boolean deviceChannelShareable;

    /**
     * Package-private, so code outside this package has to go through createFromMap to get an
     * instance.
     */
    UCFCloudPushNotification() {}

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public int getDeviceChannelNumber() {
        return deviceChannelNumber;
    }

    public void setDeviceChannelNumber(int deviceChannelNumber) {
        this.deviceChannelNumber = deviceChannelNumber;
    }

    public String getDeviceChannelRelationName() {
        return deviceChannelRelationName;
    }

    public void setDeviceChannelRelationName(String deviceChannelRelationName) {
        this.deviceChannelRelationName = deviceChannelRelationName;
    }

    public String getSharingSender() {
        return sharingSender;
    }

    public void setSharingSender(String sharingSender) {
        this.sharingSender = sharingSender;
    }

    public String getSharingReceiver() {
        return sharingReceiver;
    }

    public void setSharingReceiver(String sharingReceiver) {
        this.sharingReceiver = sharingReceiver;
    }

    public boolean isDeviceChannelShareable() {
        return deviceChannelShareable;
    }

    public void setDeviceChannelShareable(boolean deviceChannelShareable) {
        this.deviceChannelShareable = deviceChannelShareable;
    }

    /**
     * Keys that are absent leave the matching string fields null. The map must not be null.
     */
    public static UCFCloudPushNotification createFromMap(Map<String, String> data) {
        UCFCloudPushNotification pushNotification = new UCFCloudPushNotification();

        pushNotification.setSource(data.get("source"));
        pushNotification.setAction(data.get("action"));
        pushNotification.setUserID(data.get("user_id"));
        pushNotification.setDeviceModel(data.get("device_model"));
        pushNotification.setDeviceUID(data.get("device_uid"));
        // A key that is present but holds a non-numeric value or null makes Integer.parseInt throw
        // NumberFormatException, and the whole call fails.
        if(data.containsKey("channel_number"))
            pushNotification.setDeviceChannelNumber(Integer.parseInt(data.get("channel_number")));
        else
            pushNotification.setDeviceChannelNumber(-9999);
        // If the name is null or empty it falls back to "Apt-" plus the channel number. Channel 3
        // gives "Apt-3", and a missing channel gives "Apt--9999". The channel number is therefore
        // set before this line.
        String channelRelationName = data.get("channel_relation_name");
        if(channelRelationName == null || channelRelationName.isEmpty())
            pushNotification.setDeviceChannelRelationName("Apt-" + pushNotification.getDeviceChannelNumber());
        else
            pushNotification.setDeviceChannelRelationName(channelRelationName);
        pushNotification.setSharingSender(data.get("sharing_sender"));
        pushNotification.setSharingReceiver(data.get("sharing_receiver"));
        // Boolean.parseBoolean returns true only for "true" in any letter case. Any other value,
        // null included, gives false, the same result as a missing key.
        if(data.containsKey("sharing_permissions"))
            pushNotification.setDeviceChannelShareable(Boolean.parseBoolean(data.get("sharing_permissions")));
        else
            pushNotification.setDeviceChannelShareable(false);

        return pushNotification;
    }
}
