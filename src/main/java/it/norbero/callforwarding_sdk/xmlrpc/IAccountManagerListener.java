package it.norbero.callforwarding_sdk.xmlrpc;

/**
 * Callback listener which notifies to running activities when an accounts service call has finished.
 *
 */
public interface IAccountManagerListener {

    void onResult(String response);

}
