/*
 * Describes one device type for the call-forwarding SDK. It gives fixed answers about firmware
 * upgrade, cloud type and configuration protocol, holds a wizard step table, and sets up SIP
 * accounts through the cloud manager. setScannedQRCode defers to the base class and then adjusts
 * the parsed QR code type. createSipAccounts stores the caller's listener in the inherited field
 * and asks the cloud for the device status by QR code. From that status it creates accounts,
 * fetches existing ones or reports denial, and every outcome goes through that stored field.
 * getnextWizardStep maps each step to its successor and branches only on the connection type.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.net.URL;

/**
 ******************* Is A Column Call Forwarder *******************
 */
public class UCFDevice1083_83 extends UCFDevice {

    /**
     * Passes CFW_1083_83 to the base class, which fixes the type later read by getDeviceType.
     */
    public UCFDevice1083_83() { super(EDeviceType.CFW_1083_83); }

    @Override
    public UCFDevice.UCFDeviceRetValue setScannedQRCode( String uuidWithQR ) {
        UCFDevice.UCFDeviceRetValue retVal = super.setScannedQRCode( uuidWithQR );
        if ( retVal == UCFDevice.UCFDeviceRetValue.NO_ERROR ) {
            if ( qrCode != null ) {
                // Runs only when the base call returned NO_ERROR and left a non-null qrCode; then
                // the type value 0 is replaced with 2. Any other return code is passed back
                // unchanged and the QR code is not touched.
                qrCode.replaceQrCodeType( 0L, 2L );
            }
        }
        return( retVal );
    }

    /**
     * Always reports an upgrade as available, without looking at the installed firmware.
     */
    @Override
    public EFWUpgradeMode fwUpgradeAvailable() { return( UCFDevice.EFWUpgradeMode.AVAILABLE); }

    @Override
    public void createSipAccounts( Context ctx, final String deviceQRCode, final ICloudDeviceActionListener cloudDeviceActionListener ) {
        // The callbacks below read this field rather than the parameter. A second call made before
        // the first one finishes therefore sends the first call's results to the newer listener.
        this.cloudDeviceActionListener = cloudDeviceActionListener;

        UCFCloudManager.getInstance( ctx ).getDeviceStatusByQRCode( getDeviceType(), deviceQRCode, new ICloudManagerListener() {
            @Override
            public void onGetDeviceStatusResult( int errCode, EDeviceStatus deviceStatus, String installationName, boolean deviceConfigured ) {
                // A non-zero code from the status query skips every branch and goes straight to
                // onActionFailed with that same code.
                if ( errCode == 0 ) {
                    // Only FACTORY and MAINTENANCE lead to a further cloud request; any other
                    // status ends in onPermissionDenied with no more calls.
                    if (deviceStatus == EDeviceStatus.FACTORY) {
                        // Account creation is posted 100 ms later on the main looper, so this
                        // status callback returns before the next cloud request starts.
                        new Handler( Looper.getMainLooper() ).postDelayed( () -> {
                            UCFCloudManager.getInstance( ctx ).create108383SipAccounts( deviceQRCode, new ICloudManagerListener() {
                                @Override
                                public void onCreate108383SipAccountsResult( int errCode ) {
                                    Log.d( "[CFWizardStep2] Device 1083/83 account creation result ", errCode );
                                    // Zero goes to onActionComplete and any other code to
                                    // onActionFailed; both are skipped when the stored listener is
                                    // null.
                                    if (errCode == 0) {
                                        if ( UCFDevice1083_83.this.cloudDeviceActionListener != null ) UCFDevice1083_83.this.cloudDeviceActionListener.onActionComplete( errCode );
                                    } else {
                                        if ( UCFDevice1083_83.this.cloudDeviceActionListener != null ) UCFDevice1083_83.this.cloudDeviceActionListener.onActionFailed( errCode );
                                    }
                                }
                            });
                        }, 100);
                    }  else if ( deviceStatus == EDeviceStatus.MAINTENANCE ) {
                        // When a listener is set, it is first handed the installation name
                        // reported by the cloud, under the key "device_installation_name". Because
                        // the account fetch is posted 100 ms later, onActionRequested comes before
                        // the complete or failed callback of this branch.
                        if ( UCFDevice1083_83.this.cloudDeviceActionListener != null ) { // Name must be used
                            Bundle bundle = new Bundle();
                            bundle.putString( "device_installation_name", installationName );
                            UCFDevice1083_83.this.cloudDeviceActionListener.onActionRequested( bundle );
                        }
                        // Here the existing accounts are fetched instead of created, again 100 ms
                        // later on the main looper.
                        new Handler( Looper.getMainLooper() ).postDelayed( () -> {
                            UCFCloudManager.getInstance( ctx ).get108383SipAccounts( deviceQRCode, new ICloudManagerListener() {
                                @Override
                                public void onGet108383SipAccountsResult( int errCode ) {
                                    Log.d( "[CFWizardStep2] Get device 1083/83 account result ", errCode );
                                    // Zero reports completion; any other code reports failure with
                                    // that code.
                                    if ( errCode == 0 ) UCFDevice1083_83.this.cloudDeviceActionListener.onActionComplete( errCode );
                                    else UCFDevice1083_83.this.cloudDeviceActionListener.onActionFailed( errCode );
                                }
                            });
                        }, 100);
                    } else UCFDevice1083_83.this.cloudDeviceActionListener.onPermissionDenied(); // Error message
                } else {
                    UCFDevice1083_83.this.cloudDeviceActionListener.onActionFailed( errCode );
                }
            }
        });
    }

    @Override
    public EManagementType deviceStatusManagementType() { return( EManagementType.NORBERO_CLOUD ); }

    /**
     * @return Parameter: (Integer) channel Number of default FW upgrade
     */
    @Override
    public Integer getFwUpgradeInChannelNumber() { return( 127 ); }

    @Override
    public URL getRequestedManifestUrl() {
        // The manifest URL is built by the inherited helper from this device's own type.
        return( makeManifestUrl( getDeviceType() ) );
    }

    public boolean isColumnCallForwarder() { return( true ); }
    public CloudType getCloudType() { return( CloudType._2Voice ); }
    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() { return( EDevConfigurationProtocol.CFWBC ); }
    /**
     * With no bundle, the path from choice_of_device runs scan_qr_code,
     * enter_device_installation_name, check_device_configuration_status,
     * connect_to_device_hotspot, choose_connection_type, switch_off_wifi_connection_interval,
     * ip_routing_options, select_video_quality, send_config_to_device and
     * configuration_successful. No case here yields enter_device_name or alarm_trigger_message,
     * yet each still has a successor.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep( EDviceConfigurationStep currentStep, Bundle dataObject ) {
        EDviceConfigurationStep retStep;

        switch ( currentStep ) {
            case choice_of_device:  retStep = EDviceConfigurationStep.scan_qr_code;      break;
            case scan_qr_code:      retStep = EDviceConfigurationStep.enter_device_installation_name; break;
            case enter_device_installation_name:    retStep = EDviceConfigurationStep.check_device_configuration_status; break;
            case check_device_configuration_status: retStep = EDviceConfigurationStep.connect_to_device_hotspot; break;
            case connect_to_device_hotspot: retStep = EDviceConfigurationStep.choose_connection_type; break;
            case enter_device_name:         retStep = EDviceConfigurationStep.choose_connection_type; break;
            case choose_connection_type:
                retStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                // Ethernet skips the Wi-Fi interval step: a bundle with "isEth" set to true goes
                // straight to ip_routing_options. A null bundle, a missing key or false keeps
                // switch_off_wifi_connection_interval.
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
            // configuration_successful, unknown and any step not listed all map to unknown, so the
            // caller gets unknown after the last step.
            default:                                    retStep = EDviceConfigurationStep.unknown;
        }

        return( retStep );
    }

    /**
     * Returns true, whereas the 1723/98 device returns false.
     */
    @Override
    public boolean deviceConfiguredFlagRequested() { return( true ); }

    /**
     * Always false for this device type.
     */
    public boolean extendedConfigurationEnabled() {
        return( false );
    }
}
