/*
 * Callbacks that report whether a sent message was delivered.
 */
package it.norbero.callforwarding_sdk;

public interface UCFSendMessageListener {
    void onMessageDelivered();
    void onMessageNotDelivered();
}
