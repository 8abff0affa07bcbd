/*
 * A single no-argument callback, so a listener must query any changed state itself.
 */
package it.norbero.callforwarding_sdk.urmetcloud;

public interface ICloudManagerLoginListener {
    void onCloudLoginStatusChanged();
}
