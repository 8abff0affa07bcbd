/*
 * Test status callback with a no-op default, so implementing it is optional.
 */
package it.norbero.callforwarding_sdk.service;

public interface IDeviceTestManagerListener {
    default void onTestStatusChanged(UCFDeviceTestManager.Status newState) {}
}
