package it.norbero.callforwarding_sdk.Devices;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Wizard and protocol settings for the EDeviceType.CFW_XXXX_58 device type. It has no QR code step
 * and does not ask for the device-configured flag.
 */
public class UCFDeviceXXXX_58 extends UCFDevice {

    public UCFDeviceXXXX_58() {
        super(EDeviceType.CFW_XXXX_58);
    }

    @Override
    public UCFDevice.EDviceConfigurationStep getnextWizardStep(UCFDevice.EDviceConfigurationStep current, Bundle info){
        UCFDevice.EDviceConfigurationStep next = UCFDevice.EDviceConfigurationStep.unknown;
        switch (current){
            case choice_of_device:
            case enter_device_installation_name:
                next = UCFDevice.EDviceConfigurationStep.check_device_configuration_status;
                break;
            case scan_qr_code:
                next = UCFDevice.EDviceConfigurationStep.enter_device_installation_name;
                break;
            case check_device_configuration_status:
                next = UCFDevice.EDviceConfigurationStep.connect_to_device_hotspot;
                break;
            case connect_to_device_hotspot:
                next = UCFDevice.EDviceConfigurationStep.enter_device_name;
                break;
            case enter_device_name:
                next = UCFDevice.EDviceConfigurationStep.choose_connection_type;
                break;
            case choose_connection_type:
                // Wi-Fi is the default path. The interval step is skipped only when isEth is
                // present and true, so a null Bundle or a missing key keeps it.
                next = UCFDevice.EDviceConfigurationStep.switch_off_wifi_connection_interval;
                if(info!=null && info.containsKey("isEth") && info.getBoolean("isEth")){
                    next = UCFDevice.EDviceConfigurationStep.ip_routing_options;
                }
                break;
            case switch_off_wifi_connection_interval:
                next = UCFDevice.EDviceConfigurationStep.ip_routing_options;
                break;
            case ip_routing_options:
                next = UCFDevice.EDviceConfigurationStep.select_video_quality;
                break;
            case select_video_quality:
                next = UCFDevice.EDviceConfigurationStep.alarm_trigger_message;
                // The alarm step is skipped only when the key is present and explicitly false. A
                // missing key or a null Bundle still leads to alarm_trigger_message.
                if(info!=null && info.containsKey("isAlarmDetectionAvailable") && info.getBoolean("isAlarmDetectionAvailable")==false)
                    next = UCFDevice.EDviceConfigurationStep.send_config_to_device;
                break;
            case alarm_trigger_message:
                next = UCFDevice.EDviceConfigurationStep.send_config_to_device;
                break;
            case send_config_to_device:
                next = UCFDevice.EDviceConfigurationStep.configuration_successful;
                break;
            case configuration_successful:
            case unknown:
                next = UCFDevice.EDviceConfigurationStep.unknown;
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
