/*
 * Holds the installer-side record of one device as a Serializable object whose @Expose fields are
 * marked for Gson serialization. The record covers identity, installation name, selected channel,
 * test and firmware-upgrade flags, and SIP accounts. SIP accounts arrive as a JSON string holding
 * either one object or an array of objects. setSipAccountsJson stores that string and rebuilds the
 * sipAccounts list from it, while addOnSipAccountsArray only appends to the list. Two lookups turn
 * a channel number into SIP credentials: one walks the parsed list, the other reparses the stored
 * string. extractService packs the record and the credentials for the selected and default out
 * channels into a maintenance UCFService.
 */
package it.norbero.callforwarding_sdk.service;

import com.google.gson.annotations.Expose;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UCFDeviceInstallerData implements Serializable {

    /**
     * One SIP account as read from the JSON; every field, channel_number and enabled included, is
     * kept as a string, or null when its key is absent.
     */
    public class UCFSipAccount implements Serializable {
        @Expose
        String login;
        @Expose
        String password;
        @Expose
        String channel_number;
        @Expose
        String enabled;

        /**
         * Takes password before login, the reverse of the field order; both parse branches pass
         * the values in this order.
         */
        public UCFSipAccount(String password, String login, String channel_number, String enabled) {
            this.password = password;
            this.login = login;
            this.enabled = enabled;
            this.channel_number = channel_number;
        }
    }

    @Expose
    EDeviceType deviceType;
    @Expose
    String deviceUID;
    @Expose
    String deviceMacAddress;
    /**
     * Raw JSON last given to setSipAccountsJson; extractSipCredentials reparses this string, so
     * accounts appended through addOnSipAccountsArray are not in it.
     */
    @Expose
    String sipAccountsJson;
    /**
     * Parsed accounts in JSON order; lookups return the first match, so order decides between
     * accounts on the same channel.
     */
    @Expose
    List<UCFSipAccount> sipAccounts = new ArrayList<>();

    @Expose
    String deviceInstallationName;
    /**
     * Channel whose credentials extractService reports as the selected ones; 0 until set.
     */
    @Expose
    int selectedChannelNumber = 0;
    @Expose
    boolean deviceConfigured = false;
    @Expose
    boolean hasBeenTestPreviouslyActivated = false;
    @Expose
    boolean hasBeenFwUpgradePreviouslyActivated = false;
    @Expose
    boolean hasBeenFwUpgradePreviouslyCompleted = false;
    @Expose
    String deviceFwVersion = "";
    /**
     * Holds the name of a UCFDeviceFwUpgradeManager.DeviceFwStatus constant as a plain string,
     * starting at NONE.
     */
    @Expose
    String deviceFwStatus = UCFDeviceFwUpgradeManager.DeviceFwStatus.NONE.name();
    @Expose
    double deviceFwDownloadProgress = -1;

    /**
     * When set, supplies the default out channel used for accounts without channel_number; while
     * null, that default is -1.
     */
    @Expose
    UCFDevice device = null;


    public boolean isDeviceConfigured() {
        return deviceConfigured;
    }

    public void setDeviceConfigured(boolean deviceConfigured) {
        this.deviceConfigured = deviceConfigured;
    }

    public boolean hasBeenTestPreviouslyActivated() {
        return hasBeenTestPreviouslyActivated;
    }

    public void setHasBeenTestPreviouslyActivated(boolean hasBeenTestPreviouslyActivated) {
        this.hasBeenTestPreviouslyActivated = hasBeenTestPreviouslyActivated;
    }

    public boolean hasBeenFwUpgradePreviouslyActivated() {
        return hasBeenFwUpgradePreviouslyActivated;
    }

    public void setHasBeenFwUpgradePreviouslyActivated(boolean hasBeenFwUpgradePreviouslyActivated) {
        this.hasBeenFwUpgradePreviouslyActivated = hasBeenFwUpgradePreviouslyActivated;
    }

    public boolean isHasBeenFwUpgradePreviouslyCompleted() {
        return hasBeenFwUpgradePreviouslyCompleted;
    }

    public void setHasBeenFwUpgradePreviouslyCompleted(boolean hasBeenFwUpgradePreviouslyCompleted) {
        this.hasBeenFwUpgradePreviouslyCompleted = hasBeenFwUpgradePreviouslyCompleted;
    }

    public void setDeviceType(EDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Also copies the device's type into deviceType; a null device leaves the previous deviceType
     * in place.
     */
    public void setDevice(UCFDevice d) {
        this.device = d;
        if(this.device != null)
            setDeviceType(this.device.getDeviceType());
    }

    public EDeviceType getDeviceType() {
        return deviceType;
    }

    public UCFDevice getDevice() {
        return device;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceFwVersion() {
        return deviceFwVersion;
    }

    public void setDeviceFwVersion(String deviceFwVersion) {
        this.deviceFwVersion = deviceFwVersion;
    }

    public String getDeviceFwStatus() {
        return deviceFwStatus;
    }

    public void setDeviceFwStatus(String deviceFwStatus) {
        this.deviceFwStatus = deviceFwStatus;
    }

    public double getDeviceFwDownloadProgress() {
        return deviceFwDownloadProgress;
    }

    public void setDeviceFwDownloadProgress(double deviceFwDownloadProgress) {
        this.deviceFwDownloadProgress = deviceFwDownloadProgress;
    }

    public String getDeviceInstallationName() {
        return deviceInstallationName;
    }

    public void setDeviceInstallationName(String deviceInstallationName) {
        this.deviceInstallationName = deviceInstallationName;
    }

    public int getSelectedChannelNumber() {
        return selectedChannelNumber;
    }

    public void setSelectedChannelNumber(int selectedChannelNumber) {
        this.selectedChannelNumber = selectedChannelNumber;
    }

    public String getSipAccountsJson() {
        return sipAccountsJson;
    }

    /**
     * The list is cleared before parsing so the new JSON replaces the accounts rather than adding
     * to them; a string that fails to parse is still stored but leaves the list empty.
     */
    public void setSipAccountsJson(String sipAccountsJson) {
        this.sipAccountsJson = sipAccountsJson;
        clearSipAccounts();
        parseSipAccountJson(sipAccountsJson);
    }

    /**
     * Appends the accounts in the given JSON to the list without touching sipAccountsJson, so
     * extractSipCredentials will not see them.
     */
    public void addOnSipAccountsArray(String sipAccountsJson){ parseSipAccountJson(sipAccountsJson); }

    private void clearSipAccounts(){
        sipAccounts.clear();
    }

    public int getSipAccountsSize(){
        return sipAccounts.size();
    }

    /**
     * Accepts a JSON array of account objects or a single account object; any other top-level
     * value adds nothing, and a ParseException is printed and swallowed with the list unchanged.
     */
    private void parseSipAccountJson(String  sipAccountsJson){

        JSONParser parser = new JSONParser();

        try {
            Object obj = parser.parse(sipAccountsJson);

            if (obj instanceof JSONArray) {
                JSONArray array  = (JSONArray)obj;
                for (int i = 0; i < array.size(); i++) {
                    // Each element is cast to JSONObject and each field to String, so a non-object
                    // element or a non-string field throws ClassCastException out of this method.
                    JSONObject jsonObject = (JSONObject) array.get(i);

                    sipAccounts.add(new UCFSipAccount((String) jsonObject.get("password")
                            , (String) jsonObject.get("login")
                            , (String) jsonObject.get("channel_number")
                            , (String) jsonObject.get("enabled")));
                }
            } else if (obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)obj;

                sipAccounts.add(new UCFSipAccount((String) jsonObject.get("password")
                        , (String) jsonObject.get("login")
                        , (String) jsonObject.get("channel_number")
                        , (String) jsonObject.get("enabled")));
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public UCFService extractService(){
        // Either lookup returns null when no account matches that channel; with no device the
        // default channel is -1.
        UCFSipCredentials defaultChanelCredentials = extractSipCredentialsFromList(getDefaultOutChannelNumber());
        UCFSipCredentials selectedChannelCredentials = extractSipCredentialsFromList(selectedChannelNumber);

        // deviceType must be non-null here or toString() throws NullPointerException;
        // deviceMacAddress fills two argument positions.
        return new UCFService(deviceType.toString()
                , deviceMacAddress
                , UCFService.Type.SER_MAINTENANCE
                , deviceInstallationName
                , deviceMacAddress
                , deviceUID
                , selectedChannelNumber
                , 0
                , selectedChannelCredentials
                , defaultChanelCredentials
                , null
                , false);
    }

    public UCFSipCredentials extractSipCredentialsFromList(int channelNumber){
        UCFSipCredentials result = null;

        for (UCFSipAccount sipAccount : sipAccounts){
            // Accounts with a missing or empty channel_number count as the device's default out
            // channel. Example: default out 1 and accounts with channel_number "" and "2"; asking
            // for 1 returns the first, for 2 the second, for 3 null.
            int accountChannel = getDefaultOutChannelNumber();

            if(sipAccount.channel_number != null && !sipAccount.channel_number.equals(""))
                accountChannel = Integer.parseInt(sipAccount.channel_number);
            if(accountChannel == channelNumber) {
                // Credentials always carry type TYPE_CFW and the SIP server from UCFCustoms; only
                // login and password come from the account.
                result = new UCFSipCredentials("TYPE_CFW"
                        , UCFCustoms.getInstance().getSipServer()
                        , sipAccount.login
                        , sipAccount.password);
                // First match wins; later accounts on the same channel are ignored.
                break;
            }
        }
        return result;
    }

    public Integer getDefaultOutChannelNumber(){
        // Returns -1 when no device is attached, so accounts without a channel then match only a
        // request for channel -1.
        return (getDevice() != null ? getDevice().getDefaultOutChannelNumber() : -1);
    }

    /**
     * Uses the same matching as extractSipCredentialsFromList, but reads the stored
     * sipAccountsJson afresh on every call instead of the parsed list, so it reflects only the
     * last setSipAccountsJson.
     */
    public UCFSipCredentials extractSipCredentials(int channelNumber) {
        UCFSipCredentials result = null;

        JSONParser parser = new JSONParser();

        JSONArray jsonArray  = null;
        JSONObject jsonObject = null;

        try {
            Object obj = parser.parse(sipAccountsJson);

            if (obj instanceof JSONArray) {
                jsonArray  = (JSONArray)obj;
            } else if (obj instanceof JSONObject) {
                jsonObject = (JSONObject)obj;
            }
        } catch (ParseException e) {
            // On a parse failure both holders stay null and the method returns null.
            e.printStackTrace();
        }

        if(jsonArray != null) {
            for(int i = 0; i < jsonArray.size(); i++) {
                JSONObject jo = (JSONObject) jsonArray.get(i);

                int accountChannel = getDefaultOutChannelNumber();
                String accountChanFromJSON = (String) jo.get("channel_number");
                if(accountChanFromJSON != null && accountChanFromJSON.length() > 0)
                    accountChannel = Integer.parseInt(accountChanFromJSON);

                if(accountChannel == channelNumber) {
                    String login = (String)jo.get("login");
                    String passwd = (String)jo.get("password");

                    result = new UCFSipCredentials("TYPE_CFW"
                        , UCFCustoms.getInstance().getSipServer()
                        , login
                        , passwd);
                    break;
                }
            }
        } else if( jsonObject != null){
            // A single object is checked once, with the same default-channel rule used for each
            // array element.
            int accountChannel = getDefaultOutChannelNumber();
            String accountChanFromJSON = (String) jsonObject.get("channel_number");
            if(accountChanFromJSON != null && accountChanFromJSON.length() > 0)
                accountChannel = Integer.parseInt(accountChanFromJSON);

            if(accountChannel == channelNumber) {
                String login = (String)jsonObject.get("login");
                String passwd = (String)jsonObject.get("password");

                result = new UCFSipCredentials("TYPE_CFW"
                        , UCFCustoms.getInstance().getSipServer()
                        , login
                        , passwd);
            }
        }

        return result;
    }
}
