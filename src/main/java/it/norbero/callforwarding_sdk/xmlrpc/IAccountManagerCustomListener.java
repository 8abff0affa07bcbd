package it.norbero.callforwarding_sdk.xmlrpc;

/**
 * Callback listener which notifies to running activities when an accounts service call has finished.
 *
 */
public interface IAccountManagerCustomListener {

    /**
     * The response type depends on the service call, so callers must cast it.
     */
    void onResult(Object response);
}
