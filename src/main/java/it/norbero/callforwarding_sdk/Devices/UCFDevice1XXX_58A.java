/*
 * Device class for a model configured over the CFWBC protocol that does not request the
 * device-configured flag. Its SIP account is created on the cloud from the scanned QR code in a
 * single call, with no prior status check. The setup wizard goes straight from device choice to
 * the QR scan, then checks the configuration status before the hotspot and device-naming steps.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class UCFDevice1XXX_58A extends UCFDevice {

    public UCFDevice1XXX_58A() {
        super(EDeviceType.CFW_1XXX_58A);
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
    public void createSipAccounts(final Context ctx, String qrCode, ICloudDeviceActionListener deviceActionListener) {

        // The listener is kept in the shared field, which the callback reads when the result
        // arrives.
        this.cloudDeviceActionListener = deviceActionListener;

        // The device type and QR code go directly to the cloud request, with no QR status check
        // first.
        UCFCloudManager.getInstance(ctx).create1XXX58ASipAccount(getDeviceType(), qrCode, new ICloudManagerListener() {
            @Override
            public void onCreate1XXX58ASipAccountResult(int success) {
                Log.d("[UCFDevice1XXX_58A] account creation result ", success);

                //result code 20 is accepted as well as no error
                if (success == 0 || success == 20)
                    cloudDeviceActionListener.onActionComplete(success);
                else
                    cloudDeviceActionListener.onActionFailed(success);
            }
        });//ICloudManagerListener

    }

    /**
     * Trace: choice_of_device, scan_qr_code, check_device_configuration_status,
     * connect_to_device_hotspot, enter_device_name, choose_connection_type,
     * switch_off_wifi_connection_interval (skipped when param has isEth true), ip_routing_options,
     * select_video_quality, send_config_to_device, configuration_successful, then unknown.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currStep, Bundle param) {

        EDviceConfigurationStep newStep = EDviceConfigurationStep.unknown;

        switch (currStep) {

            case choice_of_device:
                newStep = EDviceConfigurationStep.scan_qr_code;
                break;

            case scan_qr_code:
            // enter_device_installation_name rejoins the flow at the status check, although no
            // step here leads to it.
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

            // other_config is reached only from alarm_trigger_message, which the caller must
            // supply; it then goes straight to sending the configuration.
            case alarm_trigger_message:
                newStep = EDviceConfigurationStep.other_config;
                break;

            case select_video_quality:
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
