package it.norbero.callforwarding_sdk.receivers;

/**
 * Interface to listen for the headphones to be plugged.
 *
 */
public interface IHeadsetPluggedListener {

    /**
     * Invoked from UCFHeadsetPlugReceiver for every plug broadcast it receives.
     */
    public void onHeadsetPlugged(EPlugState state);

}
