package it.norbero.callforwarding_sdk.configuration;

/**
 * Data structure to abstract an alarm instance
 *
 */
public class UCFAlarm {
    public static final String ALARM_PREFIX = "ALRM_";
    public String deviceMAC;
    public String datetime;

    /**
     * Both values are stored as given, with no format or null check.
     */
    public UCFAlarm(String deviceMAC, String datetime) {
        this.deviceMAC = deviceMAC;
        this.datetime = datetime;
    }
}
