/*
 * Shared behaviour for the 7540X family, whose subclasses each set only their starting device
 * type. A scanned QR code can switch the object to another accepted type, because setScannedQRCode
 * adopts the type read from the code. SIP accounts are created by one cloud call from the QR code.
 * The wizard runs from the QR scan through status check, hotspot, naming, connection type,
 * routing, video quality and other settings before the configuration is sent.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class UCFDevice7540X extends UCFDevice {

    //just one channel...
    public static final int DEFAULT_CHANNEL_NUMBER_7540X = 1;


    public UCFDevice7540X(EDeviceType deviceType) {
        super(deviceType);
    }

    @Override
    public boolean isWifiOnly(String model) {

        // Only the model string 75401 counts as Wi-Fi only; null or any other model returns false.
        if (model != null)
            return model.equals("75401");

        return false;
    }

    @Override
    public boolean deviceConfiguredFlagRequested() {
        return false;
    }

    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.CFWBC;
    }

    @Override
    public UCFDeviceRetValue setScannedQRCode(String scanned_qr) {

        // The base class handles the scanned code first. The type check runs only when it reports
        // NO_ERROR, and any base error is returned unchanged.
        UCFDeviceRetValue ret = super.setScannedQRCode(scanned_qr);
        if (ret == UCFDeviceRetValue.NO_ERROR) {
            //check if qr code scanned match with the device
            EDeviceType type = qrCode.getDeviceType();
            // Accepted types overwrite device_type. For example, a UCFDevice75401 that scans a
            // CFW_75403 code then reports CFW_75403, and CFW_1720_1 is accepted as well. Any other
            // type returns ERROR_UNKNOWN_DEVICE_TYPE and leaves device_type as it was.
            switch (type) {
                case CFW_75401:
                case CFW_75402:
                case CFW_75403:
                case CFW_75404:
                case CFW_75405:
                case CFW_75406:
                case CFW_1720_1:
                    device_type = type;
                    break;

                default:
                    ret = UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE;
                    break;
            }
        }

        return ret;

    }

    @Override
    public void createSipAccounts(final Context ctx, String qrCode, ICloudDeviceActionListener deviceActionListener) {

        this.cloudDeviceActionListener = deviceActionListener;

        // Same cloud call and result handling as UCFDevice1XXX_58A; only the log tag differs.
        UCFCloudManager.getInstance(ctx).create1XXX58ASipAccount(getDeviceType(), qrCode, new ICloudManagerListener() {
            @Override
            public void onCreate1XXX58ASipAccountResult(int success) {
                Log.d("[UCFDevice7540X] account creation result ", success);

                //result code 20 is accepted as well as no error
                if (success == 0 || success == 20)
                    cloudDeviceActionListener.onActionComplete(success);
                else
                    cloudDeviceActionListener.onActionFailed(success);
            }
        });//ICloudManagerListener

    }

    /**
     * The tail differs from UCFDevice1XXX_58A: select_video_quality always leads to other_config,
     * and alarm_trigger_message goes straight to send_config_to_device. Trace with isEth true:
     * choose_connection_type, ip_routing_options, select_video_quality, other_config,
     * send_config_to_device, configuration_successful, unknown.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currStep, Bundle param) {

        EDviceConfigurationStep newStep = EDviceConfigurationStep.unknown;

        switch (currStep) {

            case choice_of_device:
                newStep = EDviceConfigurationStep.scan_qr_code;
                break;

            case scan_qr_code:
            case enter_device_installation_name:
                newStep = EDviceConfigurationStep.check_device_configuration_status;
                break;

            case check_device_configuration_status:
                newStep = EDviceConfigurationStep.connect_to_device_hotspot;
                break;

            case connect_to_device_hotspot:
                newStep = EDviceConfigurationStep.enter_device_name;
                break;

            case enter_device_name:
                newStep = EDviceConfigurationStep.choose_connection_type;
                break;

            case choose_connection_type:
                newStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                if (param != null) {
                    if (param.containsKey("isEth") && param.getBoolean("isEth") == true) {
                        //if device is ethernet, let's jump to ip_routing_options step...
                        newStep = EDviceConfigurationStep.ip_routing_options;
                    }
                }
                break;

            case switch_off_wifi_connection_interval:
                newStep = EDviceConfigurationStep.ip_routing_options;
                break;

            case ip_routing_options:
                newStep = EDviceConfigurationStep.select_video_quality;
                break;

            case select_video_quality:
                newStep = EDviceConfigurationStep.other_config;
                break;

            case alarm_trigger_message:
            case other_config:
                newStep = EDviceConfigurationStep.send_config_to_device;
                break;

            case send_config_to_device:
                newStep = EDviceConfigurationStep.configuration_successful;
                break;

            case configuration_successful:
            case unknown:
            default:
                newStep = EDviceConfigurationStep.unknown;
                break;
        }

        return newStep;
    }

}
