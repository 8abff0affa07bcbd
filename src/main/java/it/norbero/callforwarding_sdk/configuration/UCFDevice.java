package it.norbero.callforwarding_sdk.configuration;

/**
 * Data structure to abstract a device instance
 *
 */
public class UCFDevice {
    public String mac, name;

    /**
     * Both fields are public and stored as given, with no null check.
     */
    public UCFDevice(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }
}
