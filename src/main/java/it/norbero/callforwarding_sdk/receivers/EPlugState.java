package it.norbero.callforwarding_sdk.receivers;

/**
 * Enumeration to represent the active / inactive status of an audio jack
 *
 */
public enum EPlugState {

    /**
     * Declaration order matters: ordinal 0 and 1 match the headset plug broadcast's state extra.
     */
    UNPLUGGED,
    PLUGGED

}
