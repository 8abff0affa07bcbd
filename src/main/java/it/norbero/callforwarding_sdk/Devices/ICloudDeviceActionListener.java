/*
 * Callbacks reporting a cloud device action's outcome by int code; the request and
 * permission-denied hooks default to doing nothing.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.os.Bundle;

public interface ICloudDeviceActionListener {
    default void onActionRequested(Bundle params) {};
    default void onPermissionDenied() {};

    void onActionFailed(int cloudDeviceAction);
    void onActionComplete(int cloudDeviceAction);
}
