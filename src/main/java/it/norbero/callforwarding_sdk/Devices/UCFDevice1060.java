/*
 * Defines the CFW_1060 model. It pulls alarms, advertises all five request capabilities, returns
 * its own CloudType with isIpercom true, and reports that it has no QR code. getnextWizardStep
 * walks a fixed configuration wizard in which two steps branch on optional Bundle keys.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDevice1060 extends UCFDevice {

    public UCFDevice1060()
    {
        super(EDeviceType.CFW_1060);

        setAlarmManagementMode(EAlarmManagementMode.PULL_ALARMS);

        // Sets all five capability bits, 1 + 2 + 4 + 8 + 16 = 31.
        addCapability(CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED | CAP_GET_GATEWAYSIPADDRESS_MSG_SUPPORTED | CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED | CAP_GET_ALARMS_REQ_MSG_SUPPORTED |CAP_GET_AVAILABLE_CONTACTS_REQ_MSG_SUPPORTED);
    }

    /**
     * Returns the step after current. Both configuration_successful and unknown lead to unknown,
     * and a null Bundle always takes the default path at the two branching steps.
     */
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep current, Bundle args)
    {
        EDviceConfigurationStep next = EDviceConfigurationStep.unknown;

        switch (current)
        {
            case choice_of_device:
                next = EDviceConfigurationStep.scan_qr_code;
                break;
            case scan_qr_code:
                next = EDviceConfigurationStep.enter_device_installation_name;
                break;
            case enter_device_installation_name:
                next = EDviceConfigurationStep.check_device_configuration_status;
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
                // Wi-Fi setups go through the Wi-Fi-off interval step; isEth present and true
                // skips it and goes straight to IP routing.
                next = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                if (args != null && args.containsKey("isEth") && args.getBoolean("isEth")) {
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
                // The alarm trigger and other_config steps are skipped only when
                // isAlarmDetectionAvailable is present and false; a missing key keeps them.
                if (args != null && args.containsKey("isAlarmDetectionAvailable")) {
                    if (args.getBoolean("isAlarmDetectionAvailable") == false) {
                        next = EDviceConfigurationStep.send_config_to_device;
                    }
                }
                break;
            case alarm_trigger_message:
                next = EDviceConfigurationStep.other_config;
                break;
            case other_config:
                next = EDviceConfigurationStep.send_config_to_device;
                break;
            case send_config_to_device:
                next = EDviceConfigurationStep.configuration_successful;
                break;
            case configuration_successful:
            case unknown:
                next = EDviceConfigurationStep.unknown;
                break;
        }

        return next;
    }

    @Override
    public CloudType getCloudType()
    {
        return CloudType.IPerCom;
    }

    @Override
    public boolean deviceConfiguredFlagRequested()
    {
        return false;
    }

    @Override
    public boolean hasQRCode()
    {
        return false;
    }

    @Override
    public boolean isIpercom()
    {
        return true;
    }

    /**
     * Returns false where the base class returns true.
     */
    @Override
    public boolean unusedTextAlarmMessage() { return false; }

}
