/*
 * Firmware upgrade callbacks with no-op defaults, so listeners override only the events they need.
 */
package it.norbero.callforwarding_sdk.service;

public interface IDeviceFwUpgradeManagerListener {
    default void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status newState) {}
    default void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus newState) {}

}
