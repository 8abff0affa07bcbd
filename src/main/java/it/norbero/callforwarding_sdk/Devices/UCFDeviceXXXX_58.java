/*
 * Drives the setup wizard for one device type. getnextWizardStep maps the current step to the next
 * one and picks branches from optional Bundle flags. The other overrides give fixed answers for
 * this device: CFWA configuration protocol, no QR code, no configured-flag request, and false for
 * unusedTextAlarmMessage. The main path runs from device choice through status check, hotspot,
 * naming and connection type, then the optional Wi-Fi interval, routing, video quality and the
 * optional alarm message. It ends with sending the configuration and success, after which only
 * unknown is returned.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDeviceXXXX_58 extends UCFDevice {

    public UCFDeviceXXXX_58() {
        super(EDeviceType.CFW_XXXX_58);
    }

    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep current, Bundle info){
        // Any step not matched below keeps unknown; a null current throws NullPointerException,
        // because a Java switch on an enum dereferences the value.
        EDviceConfigurationStep next = EDviceConfigurationStep.unknown;
        switch (current){
            // Both entry points go straight to the status check, so in this mapping scan_qr_code
            // only leads to enter_device_installation_name and no step leads to it.
            case choice_of_device:
            case enter_device_installation_name:
                next = EDviceConfigurationStep.check_device_configuration_status;
                break;
            case scan_qr_code:
                next = EDviceConfigurationStep.enter_device_installation_name;
                break;
            case check_device_configuration_status:
                next = EDviceConfigurationStep.connect_to_device_hotspot;
                break;
            case connect_to_device_hotspot:
                next = EDviceConfigurationStep.enter_device_name;
                break;
            case enter_device_name:
                next = EDviceConfigurationStep.choose_connection_type;
                break;
            case choose_connection_type:
                next = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                // Ethernet skips the Wi-Fi interval step: with isEth true the next step is
                // ip_routing_options, while null info, a missing key or false falls back to
                // switch_off_wifi_connection_interval.
                if(info!=null && info.containsKey("isEth") && info.getBoolean("isEth")){
                    next = EDviceConfigurationStep.ip_routing_options;
                }
                break;
            case switch_off_wifi_connection_interval:
                next = EDviceConfigurationStep.ip_routing_options;
                break;
            case ip_routing_options:
                next = EDviceConfigurationStep.select_video_quality;
                break;
            case select_video_quality:
                next = EDviceConfigurationStep.alarm_trigger_message;
                // Only an explicit false skips the alarm message; null info or a missing key still
                // leads to alarm_trigger_message.
                if(info!=null && info.containsKey("isAlarmDetectionAvailable") && info.getBoolean("isAlarmDetectionAvailable")==false)
                    next = EDviceConfigurationStep.send_config_to_device;
                break;
            case alarm_trigger_message:
                next = EDviceConfigurationStep.send_config_to_device;
                break;
            case send_config_to_device:
                next = EDviceConfigurationStep.configuration_successful;
                break;
            // Both terminal cases return unknown, so a caller cannot step past
            // configuration_successful.
            case configuration_successful:
            case unknown:
                next = EDviceConfigurationStep.unknown;
                break;
        }
        return next;
    }




    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.CFWA;
    }

    @Override
    public boolean deviceConfiguredFlagRequested(){
        return false;
    }

    @Override
    public boolean hasQRCode(){
        return false;
    }

    @Override
    public boolean unusedTextAlarmMessage(){
        return false;
    }
}
