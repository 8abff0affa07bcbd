package it.norbero.callforwarding_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.norbero.callforwarding_sdk.logger.Log;

/**
 * Target of the "bluetoothalarm" alarm that UCFBluetoothManager sets 100 ms after the Bluetooth
 * adapter connects. By then the headset profile may be up, so call audio is moved to the headset
 * if one is available. Outside a ringing, active or requested call routeAudioToBluetooth does
 * nothing.
 */
public final class BluetoothAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"bluetoothalarm".equals(intent.getAction())) return;
        // Like UCFBluetoothManager.onReceive, nothing is done until UCFManager exists.
        if (!UCFManager.isInstanciated()) return;

        Log.d("[BluetoothAlarmReceiver] Bluetooth alarm received");
        if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            UCFManager.getInstance().routeAudioToBluetooth();
        }
    }
}
