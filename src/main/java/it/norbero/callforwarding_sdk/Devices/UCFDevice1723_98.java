/*
 * Describes another device type: SIP account creation through a single cloud request, a wizard
 * step table and fixed flags. createSipAccounts stores the caller's listener in the inherited
 * field and reports the cloud result through it, with no prior status query. getnextWizardStep
 * maps each step to the next one and branches only on the connection type.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class UCFDevice1723_98 extends UCFDevice {
    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////// Constructors /////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////
    public UCFDevice1723_98() { super( EDeviceType.CFW_1723_98 );  }

    /**
     * One request keyed by device type and QR code. As in the 1083/83 device, the result callback
     * reads the stored field, so the listener most recently set on this object receives it.
     */
    public void createSipAccounts( Context ctx,final String deviceQRCode, final ICloudDeviceActionListener cloudDeviceActionListener ) {
        this.cloudDeviceActionListener = cloudDeviceActionListener;

        UCFCloudManager.getInstance( ctx ).create1XXX58ASipAccount( getDeviceType(), deviceQRCode, new ICloudManagerListener() {
            @Override
            public void onCreate1XXX58ASipAccountResult( int errCode ) {
                Log.d( "[UCFDevice7540X] account creation result ", errCode );
                // Codes 0 and 20 both count as success, and the code itself is passed on, so the
                // listener may see 20 in onActionComplete. Every other code goes to
                // onActionFailed.
                if ( errCode == 0 || errCode == 20 ) {
                    UCFDevice1723_98.this.cloudDeviceActionListener.onActionComplete( errCode );
                } else {
                    UCFDevice1723_98.this.cloudDeviceActionListener.onActionFailed( errCode );
                }
            }
        });
    }

    public EDevConfigurationProtocol getConfigurationProtocol() { return( EDevConfigurationProtocol.CFWBC ); }
    /**
     * From choice_of_device the path runs scan_qr_code, connect_to_device_hotspot,
     * enter_device_name and choose_connection_type, then the Wi-Fi or Ethernet branch to
     * ip_routing_options. After that come select_video_quality, send_config_to_device and
     * configuration_successful. The installation-name route rejoins at enter_device_name via
     * check_device_configuration_status.
     */
    public EDviceConfigurationStep getnextWizardStep( EDviceConfigurationStep currentStep, Bundle dataObject ) {
        // Preset to unknown, so a step with no case, which reaches only the empty default, still
        // returns unknown.
        EDviceConfigurationStep retStep = EDviceConfigurationStep.unknown;
        switch ( currentStep ) {
            case choice_of_device:                      retStep = EDviceConfigurationStep.scan_qr_code; break;
            case scan_qr_code:                          retStep = EDviceConfigurationStep.connect_to_device_hotspot; break;
            case connect_to_device_hotspot:             retStep = EDviceConfigurationStep.enter_device_name; break;
            case enter_device_installation_name:        retStep = EDviceConfigurationStep.check_device_configuration_status; break;
            case check_device_configuration_status:     retStep = EDviceConfigurationStep.enter_device_name; break;
            case enter_device_name:     retStep = EDviceConfigurationStep.choose_connection_type; break;
            case choose_connection_type:
                retStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                // A bundle with "isEth" set to true jumps to ip_routing_options. A null bundle, a
                // missing key or false keeps the Wi-Fi interval step.
                if ( ( dataObject != null ) && dataObject.containsKey( "isEth" )  ) {
                    if ( dataObject.getBoolean( "isEth" ) ) retStep = EDviceConfigurationStep.ip_routing_options;
                }
                break;
            case switch_off_wifi_connection_interval:   retStep = EDviceConfigurationStep.ip_routing_options; break;
            case ip_routing_options:                    retStep = EDviceConfigurationStep.select_video_quality; break;
            case select_video_quality:                  retStep = EDviceConfigurationStep.send_config_to_device; break;
            case alarm_trigger_message:                 retStep = EDviceConfigurationStep.other_config; break;
            case other_config:                          retStep = EDviceConfigurationStep.send_config_to_device; break;
            case send_config_to_device:                 retStep = EDviceConfigurationStep.configuration_successful; break;
            case configuration_successful:
            case unknown:                               retStep = EDviceConfigurationStep.unknown; break;
            default:                                    break;
        }
        return( retStep );
    }

    /**
     * Returns false, unlike the 1083/83 device, which returns true.
     */
    public boolean deviceConfiguredFlagRequested() { return( false ); }
    /**
     * Returns true for every name; the argument is never read.
     */
    public boolean isWifiOnly( String deviceName ) { return true; }
}
