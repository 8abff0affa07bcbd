package it.norbero.callforwarding_sdk.xmlrpc;

/**
 * Interface with two functions used to notify the operator activity that a service call in progress has opened / closed.
 *
 */
public interface ICustomProgressHandler {

    /**
     * Each show should be matched by one hide when the service call ends.
     */
    public void showProgressDialog();

    public void hideProgressDialog();

}
