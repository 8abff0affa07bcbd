/*
 * Holds the monitor's settings as one mutable, serializable bean, shared through a lazily created
 * static instance, with validation for both directions of transfer. Before sending, isValidOnSend
 * calls fillConfigurationForSending. That call overwrites the SIP login, action, video profiles,
 * server addresses and time zone from UCFManager, UCFCustoms and the JVM default, and the result
 * is then checked. isValidOnReceive fills nothing and checks the scanned Wi-Fi lists, which the
 * send path sets to null. Both paths share areNoWifiIntervalsValid for the no-Wi-Fi time windows.
 */
package it.norbero.callforwarding_sdk.configuration;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * <p>Class containing all the monitor configuration data</p>
 */
public class UCFConfiguration implements Serializable {

    /**
     * Accepts seconds, minutes:seconds or hours:minutes:seconds with one or two digits per part,
     * hours 0 to 23 and the rest 0 to 59; "7:05" and "23:59:59" match, "24:00:00" and "7:60" do
     * not.
     */
    public static final String TIME_REG_EXP = "^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$";
    public static final String IP_REG_EXP = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    /**
     * One or more word characters, hyphens or whitespace, so an empty name or one containing a dot
     * fails.
     */
    private static final String DEVICENAME_PATTERN = "^[\\w\\-\\s]+$";

    private static final String ALARMNAME_PATTERN = "^[\\w\\-\\s]+$";

    /**
     * getLspVolume reports this value while the configuration is empty, whatever lspVolume holds.
     */
    private static final int DEFAULT_LSP_VOLUME = 4;

    private EAction action;
    /**
     * Scanned networks; isValidOnReceive requires the SSID, quality and key lists to have equal
     * sizes, and fillConfigurationForSending sets all three to null.
     */
    private List<String> wifissidlist = new ArrayList<>();
    private List<String> wifiqualitylist = new ArrayList<>();
    private List<String> wifikeylist = new ArrayList<>();
    /**
     * Start and end times of the no-Wi-Fi windows, paired by index and each checked against
     * TIME_REG_EXP.
     */
    private List<String> nowifibeginlist = new ArrayList<>();
    private List<String> nowifiendlist = new ArrayList<>();
    private int lspVolume = DEFAULT_LSP_VOLUME;
    private EVideoQuality videoquality = EVideoQuality.LOW;
    private boolean dhcp;
    private boolean eth;
    private String model;
    private String uid = "";
    private String login = "";
    private String stunserver = "";
    private String password = "";
    private String name = "";
    /**
     * Null means no alarm value at all; isAlarmDetectionAvailable treats both null and "ALRM_" as
     * unavailable.
     */
    private String alarm = null;
    /**
     * The server fields, video profile fields and timezone have no public setter;
     * fillConfigurationForSending writes them.
     */
    private String cloudserver;
    private String sipserver;
    private String ip = "";
    private String gateway = "";
    private String mask = "";
    private String dns = "";
    private String wifissid = "";
    private String wifipassword = "";
    private String wifikey = "";
    private int profileLowKbps;
    private String profileMediumResolution;
    private float profileLowFrameRate;
    private String profileLowResolution;
    private float profileMediumFrameRate;
    private int profileMediumKbps;
    private String profileHighResolution;
    private float profileHighFrameRate;
    private int profileHighKbps;
    private int doorRelayTiming;
    private int chimeRelayTiming;
    private boolean chimeRelay;
    private boolean dda;
    private boolean cipSound;
    private boolean wirelessDoorOpen;
    private int ddaLanguage;
    private String tagName;
    private String timezone;

    /**
     * The field initializers already create the lists, and this constructor replaces them with
     * fresh empty ones; being package-private, outside code reaches instances through getInstance.
     */
    UCFConfiguration() {
        this.wifissidlist = new ArrayList<String>();
        this.wifiqualitylist = new ArrayList<String>();
        this.wifikeylist = new ArrayList<String>();
        this.nowifibeginlist = new ArrayList<String>();
        this.nowifiendlist = new ArrayList<String>();
    }

    /**
     * The default login is "", so a fresh configuration counts as empty until a login is set;
     * getLspVolume depends on this.
     */
    public boolean isEmpty() {
        return this.login.isEmpty();
    }

    public String getLogin() {
        return this.login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public EAction getAction() {
        return this.action;
    }

    public void setAction(EAction action) {
        this.action = action;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    private void setCloudserver(String cloudserver) {
        this.cloudserver = cloudserver;
    }

    private void setSipserver(String sipserver) {
        this.sipserver = sipserver;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlarm() {
        return this.alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        String[] arr = ip.split("\\.");
        if (arr.length != 4) {
            this.ip = ip;
            return;
        }
        String result = "";
        for (int i = 0; i < arr.length; i++) {
            result = result + (arr[i] = Integer.valueOf(arr[i]).toString()) + ".";
        }
        this.ip = result.substring(0, result.length() - 1);
    }

    public String getGateway() {
        return this.gateway;
    }

    /**
     * Same four-part normalization as setIp, applied to the gateway.
     */
    public void setGateway(String gateway) {
        String[] arr = gateway.split("\\.");
        if (arr.length != 4) {
            this.gateway = gateway;
            return;
        }
        String result = "";
        for (int i = 0; i < arr.length; i++) {
            result = result + (arr[i] = Integer.valueOf(arr[i]).toString()) + ".";
        }
        this.gateway = result.substring(0, result.length() - 1);
    }

    public String getMask() {
        return this.mask;
    }

    public void setMask(String mask) {
        String[] arr = mask.split("\\.");
        if (arr.length != 4) {
            this.mask = mask;
            return;
        }
        String result = "";
        for (int i = 0; i < arr.length; i++) {
            result = result + (arr[i] = Integer.valueOf(arr[i]).toString()) + ".";
        }
        this.mask = result.substring(0, result.length() - 1);
    }

    public String getDns() {
        return this.dns;
    }

    /**
     * Same normalization as setIp, applied to the DNS address.
     */
    public void setDns(String dns) {
        String[] arr = dns.split("\\.");
        if (arr.length != 4) {
            this.dns = dns;
            return;
        }
        String result = "";
        for (int i = 0; i < arr.length; i++) {
            result = result + (arr[i] = Integer.valueOf(arr[i]).toString()) + ".";
        }
        this.dns = result.substring(0, result.length() - 1);
    }

    public String getWifissid() {
        return this.wifissid;
    }

    public void setWifissid(String wifissid) {
        this.wifissid = wifissid;
    }

    public String getWifipassword() {
        return this.wifipassword;
    }

    public void setWifipassword(String wifipassword) {
        this.wifipassword = wifipassword;
    }

    public String getWifikey() {
        return this.wifikey;
    }

    public void setWifikey(String wifikey) {
        this.wifikey = wifikey;
    }

    private void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * A null STUN server leaves the previous value, initially "", in place.
     */
    private void setStunserver(String stunserver) {
        if (stunserver != null) {
            this.stunserver = stunserver;
        }
    }

    public EVideoQuality getVideoquality() {
        return this.videoquality;
    }

    public void setVideoquality(EVideoQuality videoquality) {
        this.videoquality = videoquality;
    }

    public boolean isDhcp() {
        return this.dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public boolean isEth() {
        return this.eth;
    }

    public void setEth(boolean eth) {
        this.eth = eth;
    }

    public List<String> getWifissidlist() {
        return this.wifissidlist;
    }

    void setWifissidlist(List<String> wifissidlist) {
        this.wifissidlist = wifissidlist;
    }

    public List<String> getWifiqualitylist() {
        return this.wifiqualitylist;
    }

    void setWifiqualitylist(List<String> wifiqualitylist) {
        this.wifiqualitylist = wifiqualitylist;
    }

    public List<String> getWifikeylist() {
        return this.wifikeylist;
    }

    void setWifikeylist(List<String> wifikeylist) {
        this.wifikeylist = wifikeylist;
    }

    public List<String> getNowifibeginlist() {
        return this.nowifibeginlist;
    }

    public List<String> getNowifiendlist() {
        return this.nowifiendlist;
    }

    private void setProfileLowResolution(String profileLowResolution) { this.profileLowResolution = profileLowResolution; }

    private void setProfileLowFrameRate(float profileLowFrameRate) { this.profileLowFrameRate = profileLowFrameRate; }

    private void setProfileLowKbps(int profileLowKbps) { this.profileLowKbps = profileLowKbps; }

    private void setProfileMediumResolution(String profileMediumResolution) { this.profileMediumResolution = profileMediumResolution; }

    private void setProfileMediumFrameRate(float profileMediumFrameRate) { this.profileMediumFrameRate = profileMediumFrameRate; }

    private void setProfileMediumKbps(int profileMediumKbps) { this.profileMediumKbps = profileMediumKbps; }

    private void setProfileHighResolution(String profileHighResolution) { this.profileHighResolution = profileHighResolution; }

    private void setProfileHighFrameRate(float profileHighFrameRate) { this.profileHighFrameRate = profileHighFrameRate; }

    private void setProfileHighKbps(int profileHighKbps) { this.profileHighKbps = profileHighKbps; }

    public int getDoorRelayTiming() {
        return doorRelayTiming;
    }

    public void setDoorRelayTiming(int doorRelayTiming) {
        this.doorRelayTiming = doorRelayTiming;
    }

    /**
     * The gate relay accessors read and write the chimeRelayTiming and chimeRelay fields.
     */
    public int getGateRelayTiming() {
        return chimeRelayTiming;
    }

    public void setGateRelayTiming(int chimeRelayTiming) {
        this.chimeRelayTiming = chimeRelayTiming;
    }

    public boolean isGateRelayEnabled() {
        return chimeRelay;
    }

    public void setGateRelayEnabled(boolean chimeRelay) {
        this.chimeRelay = chimeRelay;
    }

    public boolean isDdaFunctionEnabled() {
        return dda;
    }

    public void setDdaFunctionEnabled(boolean dda) {
        this.dda = dda;
    }

    public boolean isCipSoundFunctionEnabled() {
        return cipSound;
    }

    public void setCipSoundFunctionEnabled(boolean cipSound) {
        this.cipSound = cipSound;
    }

    public boolean isWirelessDoorOpenEnabled() {
        return wirelessDoorOpen;
    }

    public void setWirelessDoorOpenEnabled(boolean wirelessDoorOpen) {
        this.wirelessDoorOpen = wirelessDoorOpen;
    }

    public int getLanguage() {
        return ddaLanguage;
    }

    public void setLanguage(int ddaLanguage) {
        this.ddaLanguage = ddaLanguage;
    }

    public int getLspVolume() {
        return this.isEmpty() ? DEFAULT_LSP_VOLUME : this.lspVolume;
    }

    public void setLspVolume(int lspVolume) {
        this.lspVolume = lspVolume;
    }

    public String getTagName() {
        return this.tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    /**
     * getInstance creates this on first use and setInstance replaces it, so callers already
     * holding the previous object keep working on that one.
     */
    private static UCFConfiguration instance;

    public static UCFConfiguration getInstance() {
        if(instance == null) {
            instance = new UCFConfiguration();
        }
        return instance;
    }

    static void setInstance(UCFConfiguration instance) {
        UCFConfiguration.instance = instance;
    }

    public class ModelType {
        public static final String VIDOORA_75401 = "75401";
        public static final String VIDOORA_75402 = "75402";
    }

    /**
     * True for the two model codes in ModelType, false for a null model;
     * fillConfigurationForSending uses this to choose the SIP server format.
     */
    public boolean isVidoora() {
        return (this.model != null) &&
                (this.model.equals(ModelType.VIDOORA_75401) || this.model.equals(ModelType.VIDOORA_75402));
    }

    public static boolean isDeviceNameValid(String deviceName) {
        return Pattern.matches(DEVICENAME_PATTERN, deviceName);
    }

    /**
     * A null alarm or exactly "ALRM_" means no detection; any other value, even "ALRM_x", counts
     * as available.
     */
    public boolean isAlarmDetectionAvailable() {
        return (alarm != null) && !alarm.equals("ALRM_");
    }

    /**
     * Rejects exactly "ALRM_", the value that isAlarmDetectionAvailable treats as no alarm, before
     * the pattern test; "ALRM_door" passes.
     */
    public static boolean isAlarmNameValid(String alarmName) {
        if (alarmName.equals("ALRM_")) {
            return false;
        }
        return Pattern.matches(ALARMNAME_PATTERN, alarmName);
    }

    /**
     * Checks the network, SIP login, name, alarm, Wi-Fi and time zone fields one by one, logging
     * the first mismatch and returning false at once. Fields such as action, model, the scanned
     * Wi-Fi lists, server addresses, video profiles, relay and feature settings, volume and tag
     * name are not compared. The exact class test makes a subclass instance unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj.getClass() != UCFConfiguration.class) {
            return false;
        }
        UCFConfiguration conf = (UCFConfiguration) obj;

        if (videoquality != conf.videoquality) { Log.e("videoqualities do not match"); return false; }
        if (dhcp != conf.dhcp) { Log.e("dhcps do not match"); return false; }
        if (eth != conf.eth) { Log.e("eths do not match"); return false; }
        if (!login.equals(conf.login)) { Log.e("logins do not match"); return false; }
        if (!password.equals(conf.password)) { Log.e("passwords do not match"); return false; }
        if (!name.equals(conf.name)) { Log.e("names do not match"); return false; }
        if (alarm == null ? conf.alarm != null : !alarm.equals(conf.alarm)) { Log.e("alarms do not match"); return false; }
        if (!ip.equals(conf.ip)) { Log.e("ips do not match"); return false; }
        if (!gateway.equals(conf.gateway)) { Log.e("gateways do not match"); return false; }
        if (!mask.equals(conf.mask)) { Log.e("masks do not match"); return false; }
        if (!dns.equals(conf.dns)) { Log.e("dnses do not match"); return false; }
        if (!wifissid.equals(conf.wifissid)) { Log.e("wifissids do not match"); return false; }
        if (!wifikey.equals(conf.wifikey)) { Log.e("wifikeys do not match"); return false; }
        // Sizes are compared before the index loops so that conf's lists are never read past their
        // end; entries must match in order, so the same times in another order differ.
        if (nowifibeginlist.size() != conf.nowifibeginlist.size()) { Log.e("wifibeginlists sizes do not match"); return false; }
        if (nowifiendlist.size() != conf.nowifiendlist.size()) { Log.e("wifiendlists sizes do not match"); return false; }
        for (int i = 0; i < nowifibeginlist.size(); i++) {
            if (!nowifibeginlist.get(i).equals(conf.nowifibeginlist.get(i))) { Log.e("wifibeginlists do not match"); return false; }
        }
        for (int i = 0; i < nowifiendlist.size(); i++) {
            if (!nowifiendlist.get(i).equals(conf.nowifiendlist.get(i))) { Log.e("wifiendlists do not match"); return false; }
        }
        if (!wifipassword.equals(conf.wifipassword)) { Log.e("wifi passwords do not match"); return false; }
        if (timezone == null ? conf.timezone != null : !timezone.equals(conf.timezone)) { Log.e("timezones do not match"); return false; }

        return true;
    }

    /**
     * Filling happens first and changes the object even when this returns false, including
     * overwriting login and password. Checks run in this order, and the first failure is logged:
     * no-Wi-Fi windows, SIP identity when pairing, SIP server and name, an SSID when not on
     * Ethernet, static addressing when DHCP is off, then the time zone.
     */
    public boolean isValidOnSend(boolean pairing) {
        fillConfigurationForSending(pairing);

        if (!areNoWifiIntervalsValid()) {
            Log.d("No Wi-Fi intervals are not valid!");
            return false;
        }

        // When pairing, login and password were just copied from the personal SIP credentials, so
        // an empty value here comes from those credentials.
        if (pairing && (login == null || password == null || login.equals("") || password.equals(""))) {
            Log.e("missing SIP identity");
            return false;
        }
        // For non-Vidoora models the SIP server always holds at least ":6060", so an empty one can
        // only come from a Vidoora model; the name must have been set by the caller.
        if (sipserver.length() == 0 || name.length() == 0 || (pairing && (login.length() == 0 || password.length() == 0))) {
            Log.e("SIP info empty");
            return false;
        }
        if ((!eth) && (wifissid.length() == 0)) {
            Log.e("missing wifi ssid");
            return false;
        }
        // Static addressing needs a valid IP, gateway and mask; DNS is never checked, and with
        // DHCP on none of the four are.
        if (!dhcp) {
            if ((!ip.matches(IP_REG_EXP)) ||
                    (!gateway.matches(IP_REG_EXP)) ||
                    (!mask.matches(IP_REG_EXP))) {
                Log.e("invalid IP addressing");
                return false;
            }
        }

        // The time zone is the JVM default ID, so region IDs such as "Europe/Rome" pass while
        // "UTC" or "GMT" has no slash and fails.
        if (!timezone.contains("/")) {
            Log.e("timezone error");
            return false;
        }

        return true;
    }

    /**
     * Unlike isValidOnSend, this fills nothing first and checks no SIP, network or time zone
     * fields.
     */
    public boolean isValidOnReceive() {
        // The key, SSID and quality lists must be the same length so their entries line up by
        // index.
        if ((wifikeylist.size() != wifissidlist.size()) || (wifissidlist.size() != wifiqualitylist.size())) {
            Log.e("wifilists sizes do not match");
            return false;
        }

        if (!areNoWifiIntervalsValid()) {
            Log.d("No Wi-Fi intervals are not valid!");
            return false;
        }

        Log.d("Configuration is valid!");
        return true;
    }

    /**
     * Empty lists pass. Only the format of each bound is checked, so order and overlap of the
     * windows are not.
     */
    boolean areNoWifiIntervalsValid() {
        if (nowifibeginlist.size() != nowifiendlist.size()) {
            Log.e("time lapses sizes do not match");
            return false;
        }
        for (int i = 0; i < nowifibeginlist.size(); i++) {
            if ((!nowifibeginlist.get(i).matches(TIME_REG_EXP)) || (!nowifiendlist.get(i).matches(TIME_REG_EXP))) {
                Log.e("invalid time lapses");
                return false;
            }
        }

        Log.d("No Wi-Fi intervals are valid!");
        return true;
    }

    /**
     * The personal SIP credentials are fetched even when not pairing; without pairing, login and
     * password become "", which isValidOnSend then accepts.
     */
    void fillConfigurationForSending(boolean pairing) {
        UCFSipCredentials sc = UCFManager.getInstance().getCurrentPersonalSipCredentials();
        setLogin(pairing ? sc.getUsername() : "");
        setPassword(pairing ? sc.getPassword() : "");
        setAction(EAction.WRITE);
        // Fixed profiles: low is qqvga at frame rate 12 and 128 kbps, medium qvga at 12 and 300
        // kbps, high qvga at 30 and 1024 kbps.
        setProfileLowResolution("qqvga");
        setProfileLowFrameRate(12);
        setProfileLowKbps(128);
        setProfileMediumResolution("qvga");
        setProfileMediumFrameRate(12);
        setProfileMediumKbps(300);
        setProfileHighResolution("qvga");
        setProfileHighFrameRate(30);
        setProfileHighKbps(1024);
        setCloudserver(UCFCustoms.getInstance().getCloudServer().replace("https://", "").replace("/", ""));
        // Vidoora models take the SIP server as configured; others get ":6060" appended, so
        // "sip.host" becomes "sip.host:6060".
        if (isVidoora()) {
            setSipserver(UCFCustoms.getInstance().getSipServer());
        } else {
            setSipserver(String.format("%s:%s", UCFCustoms.getInstance().getSipServer(), "6060"));
        }
        setStunserver(UCFCustoms.getInstance().getStunServer());
            setTimezone(TimeZone.getDefault().getID());
        // The scanned network lists are set to null before sending, so their getters return null
        // afterwards until set again.
        setWifissidlist(null);
        setWifikeylist(null);
        setWifiqualitylist(null);
    }

}
