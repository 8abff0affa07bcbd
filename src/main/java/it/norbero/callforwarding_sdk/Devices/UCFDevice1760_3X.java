/*
 * Device class for a Wi-Fi-only model that is configured over the CFWBC protocol, defaults to pull
 * alarm management and always reports a firmware upgrade as available. Its cloud operations are
 * asynchronous: each public entry point stores the caller's listener in the inherited
 * cloudDeviceActionListener field, and the nested callbacks report through that field when they
 * fire. Channel info changes made while the device is not registered are held in
 * cmdSetChannelInfoData and replayed by onRegistrationChanged once registration becomes Ok.
 * getnextWizardStep maps each setup-wizard step to the next, and because
 * extendedConfigurationEnabled returns false here, only its short path runs unless a subclass
 * overrides that method.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageLeaveMaintenanceModeRequest;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.net.URL;

public class UCFDevice1760_3X extends UCFDevice {

	/**
	 * Channel info request waiting for registration: set by setChannelInfo when the device is not
	 * registered, then replayed and reset to null by onRegistrationChanged. Only one request is
	 * held, so a second unregistered call replaces the first one along with its listener.
	 */
	protected UCFDevice1760_1X.channelInfoStored cmdSetChannelInfoData = null;

    /*
    CONSTRUCTOR
     */
    public UCFDevice1760_3X(EDeviceType deviceType) {
        // Base setup runs first, then this model's default alarm mode and capability are applied
        // on top of it.
        super(deviceType);

        //default alarm management mode for this device type
        this.setAlarmManagementMode(EAlarmManagementMode.PULL_ALARMS);
        //add capability
        this.addCapability(29);
    }

    /***************************************************************************************
     *
     *                      VIRTUAL METHODS
     *
     **************************************************************************************/

    @Override
    public boolean isWifiOnly(String model) {
        // Every model of this type is Wi-Fi only; the model argument is not consulted.
        return true;
    }

    @Override
    public boolean deviceConfiguredFlagRequested() {
        return true;
    }

    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.CFWBC;
    }

    @Override
    public EFWUpgradeMode fwUpgradeAvailable() {
        return EFWUpgradeMode.AVAILABLE;
    }

    @Override
    public void leaveMaintenanceMode(UCFMessageBase.UCFMessageBaseListener listener) {

        boolean success = false;
        // The maintenance service is looked up by this device's UID on channel 0. The message goes
        // out only when that service exists and has outbound SIP credentials; it is addressed to
        // the service's outbound username and carries this app instance's full SIP username.
        UCFService ser = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_MAINTENANCE, getDeviceUID(), 0);
        if (ser != null && ser.areOutSipCredentialsAvailable()) {
            //send message
            UCFMessageLeaveMaintenanceModeRequest msg = new UCFMessageLeaveMaintenanceModeRequest(ser, UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(), listener);
            success = UCFManager.getInstance().sendMessage(msg, ser.getOutSipCredentials().getUsername());
        }

        // The listener gets the outcome right after the send attempt. OK means sendMessage
        // returned true; ERROR covers a missing service, missing outbound credentials or a refused
        // send. The message argument is null and the bundle is empty.
        if (listener != null)
            listener.onResult(null, success ? UCFMessageBase.UCFMessageBaseListener.ResultType.OK : UCFMessageBase.UCFMessageBaseListener.ResultType.ERROR, new Bundle());

    }

    @Override
    public void activateService(final Activity ctx, boolean forcedMasterSharingOp, ICloudDeviceActionListener deviceActionListener) {

        // The listener goes into the shared field rather than being captured. The callbacks below
        // read it when they fire, so a later call on this device also redirects the results of an
        // earlier one.
        this.cloudDeviceActionListener = deviceActionListener;

        if (forcedMasterSharingOp) {
            // Forced master-sharing operations skip the QR-code status check and go straight to
            // the single-argument activateService.
            activateService(ctx);
        } else {
            //first get QR code status
            if (getUCFQRCode() != null) {

                // This point is reached only when a QR code is set; without one the method returns
                // and no listener is called. thisDevice keeps a handle to the device for the
                // anonymous callbacks, where this refers to the listener.
                final UCFDevice thisDevice = this;

                UCFCloudManager.getInstance(ctx).getDeviceStatusByQRCode(getDeviceType(), qrCode, new ICloudManagerListener() {
                    @Override
                    public void onGetDeviceStatusResult(int success, EDeviceStatus deviceStatus, final String deviceInstallationName, boolean isMasterSharingActive) {
                        // Zero is the only result treated as success; any other code is forwarded
                        // unchanged to onActionFailed.
                        if (success == 0) {

                            // The installation name from the cloud becomes the service name before
                            // sharing is created, and it is also sent as the sharing name.
                            setServiceName(deviceInstallationName);

                            //create sharing service on cloud
                            UCFCloudManager.getInstance(ctx).setMasterSharing(thisDevice.getDeviceUID(), thisDevice.getChannel(), deviceInstallationName, new ICloudManagerListener() {
                                @Override
                                public void onSetMasterSharingResult(int success) {
                                    Log.d("[UCFDevice1760_31] set master sharing service result ", success);
                                    if (cloudDeviceActionListener != null) {
                                        // On success the caller first gets onActionComplete(0),
                                        // then an onActionRequested bundle whose ACTION key is
                                        // SERVICE_CREATED_AND_ACTIVATED. Nonzero codes go to
                                        // onActionFailed as received.
                                        if (success == 0) {
                                            cloudDeviceActionListener.onActionComplete(0);
                                            Bundle param = new Bundle();
                                            param.putString("ACTION", "SERVICE_CREATED_AND_ACTIVATED");
                                            cloudDeviceActionListener.onActionRequested(param);
                                        } else {
                                            cloudDeviceActionListener.onActionFailed(success);
                                        }
                                    }
                                }
                            });//ICloudManagerListener
                        } else {
                            cloudDeviceActionListener.onActionFailed(success);
                        }
                    }
                });//ICloudManagerListener

            }
        }
    }

	/**
	 * The QR status check, the announcement of the installation name and the SIP account creation
	 * are chained through callbacks, each step starting only after the previous one reports 0. The
	 * qrCode parameter, not the qrCode field, is the one sent to the cloud.
	 */
	@Override
	public void createSipAccounts(final Context ctx, String qrCode, final ICloudDeviceActionListener deviceActionListener) {

		this.cloudDeviceActionListener = deviceActionListener;
        final UCFDevice thisDevice = this;

		//first get QR code status
		UCFCloudManager.getInstance(ctx).getDeviceStatusByQRCode(getDeviceType(), qrCode, new ICloudManagerListener() {
			@Override
			public void onGetDeviceStatusResult(int success, EDeviceStatus deviceStatus, final String deviceInstallationName, boolean isMasterSharingActive) {
				if (success == 0) {

                    // The caller receives the installation name under device_installation_name
                    // before account creation starts, and it receives it whether or not that
                    // creation later succeeds.
                    if (cloudDeviceActionListener != null) {
                        Bundle param = new Bundle();
                        param.putString("device_installation_name", deviceInstallationName);
                        cloudDeviceActionListener.onActionRequested(param);
                    }

                    UCFCloudManager.getInstance(ctx).create2VoiceSipAccounts(thisDevice, new ICloudManagerListener() {
                        @Override
                        public void onCreate2VoiceSipAccountsResult(int success) {
                            Log.d("[UCFDevice1760_31] account creation result ", success);
                            if (cloudDeviceActionListener != null) {
                                if (success == 0) {
                                    // With extended configuration off, as this class returns, the
                                    // name from the QR status is saved in UCFDeviceTestManager and
                                    // on the device before onActionComplete runs, so both hold it
                                    // by the time the caller is notified.
                                    if (!extendedConfigurationEnabled()) {
                                        UCFDeviceTestManager.getInstance().setDeviceInstallationName(deviceInstallationName);
                                        setDeviceInstallationName(deviceInstallationName);
                                    }
                                    cloudDeviceActionListener.onActionComplete(success);
                                } else {
                                    cloudDeviceActionListener.onActionFailed(success);
                                }
                            }
                        }
                    });//ICloudManagerListener

				} else {
					cloudDeviceActionListener.onActionFailed(success);
				}
			}
		});//ICloudManagerListener

	}

    @Override
    public boolean extendedConfigurationEnabled() {
       // Returning false selects the short wizard path in getnextWizardStep and makes
       // createSipAccounts save the installation name itself.
       return false;
    }

    @Override
    public EManagementType deviceStatusManagementType() {
        return EManagementType.LOCAL;
    }

    @Override
    public URL getRequestedManifestUrl() {
        // The manifest URL is derived from the device type by the inherited makeManifestUrl.
        return makeManifestUrl(getDeviceType());
    }

    @Override
    public CloudType getCloudType() {
        return CloudType._2Voice;
    }

    @Override
    public boolean shareDeviceInstallationInfo() {
        return false;
    }

    /**
     * Pure mapping from the current step to the next one; unknown means there is no next step.
     * Short-path trace: choice_of_device, info_sub1, info_sub2, info_sub3, scan_qr_code,
     * connect_to_device_hotspot, choose_connection_type, switch_off_wifi_connection_interval or
     * directly ip_routing_options, send_config_to_device, configuration_successful, unknown.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currStep, Bundle param) {

        EDviceConfigurationStep newStep = EDviceConfigurationStep.unknown;

        // The extended path adds enter_device_installation_name after scan_qr_code and
        // select_video_quality after ip_routing_options. It also accepts
        // check_device_configuration_status and enter_device_name and joins them into the flow.
        if (extendedConfigurationEnabled()) {
            //EXTENDED CONFIGURATION ENABLED

            switch (currStep) {
                case choice_of_device:
                    newStep = EDviceConfigurationStep.info_sub1;
                    break;

                case info_sub1:
                    newStep = EDviceConfigurationStep.info_sub2;
                    break;

                case info_sub2:
                    newStep = EDviceConfigurationStep.info_sub3;
                    break;

                case info_sub3:
                    newStep = EDviceConfigurationStep.scan_qr_code;
                    break;

                case scan_qr_code:
                    newStep = EDviceConfigurationStep.enter_device_installation_name;
                    break;

                case enter_device_installation_name:
                case check_device_configuration_status:
                    newStep = EDviceConfigurationStep.connect_to_device_hotspot;
                    break;

                case connect_to_device_hotspot:
                case enter_device_name:
                    newStep = EDviceConfigurationStep.choose_connection_type;
                    break;

                case choose_connection_type:
                    newStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                    // Ethernet is chosen only when the bundle has isEth set to true. A null
                    // bundle, a missing key or false all lead to the Wi-Fi interval step. For
                    // example, a bundle with isEth=true goes from choose_connection_type straight
                    // to ip_routing_options.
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

                // alarm_trigger_message and other_config are reachable only when the caller passes
                // them in, because no step in this mapping leads to them.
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
                // Any step not listed above ends the wizard with unknown.
                default:
                    newStep = EDviceConfigurationStep.unknown;
                    break;
            }

        } else {
            //EXTENDED CONFIGURATION DISABLED

            switch (currStep) {
                case choice_of_device:
                    newStep = EDviceConfigurationStep.info_sub1;
                    break;

                case info_sub1:
                    newStep = EDviceConfigurationStep.info_sub2;
                    break;

                case info_sub2:
                    newStep = EDviceConfigurationStep.info_sub3;
                    break;

                case info_sub3:
                    newStep = EDviceConfigurationStep.scan_qr_code;
                    break;

                case scan_qr_code:
                    newStep = EDviceConfigurationStep.connect_to_device_hotspot;
                    break;

                case connect_to_device_hotspot:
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
                    // Without extended configuration, video quality and other settings are
                    // skipped, and the configuration is sent right after IP routing.
                    newStep = EDviceConfigurationStep.send_config_to_device;
                    break;

                case send_config_to_device:
                    newStep = EDviceConfigurationStep.configuration_successful;
                    break;

                case configuration_successful:
                case unknown:
                // In the short path, extended-only steps such as select_video_quality or
                // enter_device_installation_name fall into default and yield unknown.
                default:
                    newStep = EDviceConfigurationStep.unknown;
                    break;
            }
        }

        return newStep;
    }

    @Override
    public void setChannelInfo(final Context ctx, String name, String description, ICloudDeviceActionListener deviceActionListener) {

        this.cloudDeviceActionListener = deviceActionListener;
        // The service is found by device UID and channel, with null passed as the MAC address.
        UCFService ser = UCFServiceManager.getInstance().getServiceByMacAddressOrUid(getDeviceUID(), null, getChannel());

        // For a registered device the update goes to the cloud at once, keyed by the service id.
        // Otherwise the request and its listener are parked in cmdSetChannelInfoData for
        // onRegistrationChanged.
        if (ser != null) {

            //check if device is registered
            if (getRegistrationStatus() == ERegistrationStatus.Ok) {
                //ok, send POST message to cloud
                UCFCloudManager.getInstance(ctx).setChannelInfo(ser.getId(), name, description, new ICloudManagerListener() {
                    @Override
                    public void onSetChannelInfoResult(int success) {
                        Log.d("[UCFDevice1760_16] set channel info result ", success);
                        if (cloudDeviceActionListener != null) {
                            if (success == 0) {
                                cloudDeviceActionListener.onActionComplete(success);
                            } else {
                                cloudDeviceActionListener.onActionFailed(success);
                            }
                        }
                    }
                });//ICloudManagerListener

            } else {
                //save data
                cmdSetChannelInfoData = new UCFDevice1760_1X.channelInfoStored(ctx, ser.getId(), name, description, deviceActionListener);
            }

        } else {
            //service not found
            if (cloudDeviceActionListener != null) {
                // A missing service is reported with failure code 22, and no cloud call is made.
                cloudDeviceActionListener.onActionFailed(22);
            }
        }

    }

    @Override
    public void onRegistrationChanged(ERegistrationStatus regStatus) {

        // Repeated notifications with the same status are ignored, so a pending request is
        // replayed only on a transition into Ok.
        if (getRegistrationStatus() != regStatus) {

            //store registration status
            setRegistrationStatus(regStatus);

            //send stored commands to update si channel data
            if (getRegistrationStatus() == ERegistrationStatus.Ok && cmdSetChannelInfoData != null) {
                // The stored listener is put back into the shared field before the replay, so the
                // result reaches the caller of the parked setChannelInfo rather than whoever
                // called last.
                this.cloudDeviceActionListener = cmdSetChannelInfoData.deviceActionListener;
                UCFCloudManager.getInstance(cmdSetChannelInfoData.ctx).setChannelInfo(cmdSetChannelInfoData.serviceId, cmdSetChannelInfoData.name, cmdSetChannelInfoData.description, new ICloudManagerListener() {
                    @Override
                    public void onSetChannelInfoResult(int success) {
                        Log.d("[UCFDevice1760_16] set channel info result ", success);
                        if (cloudDeviceActionListener != null) {
                            if (success == 0) {
                                cloudDeviceActionListener.onActionComplete(success);
                            } else {
                                cloudDeviceActionListener.onActionFailed(success);
                            }
                        }
                    }
                });//ICloudManagerListener

                // The pending request is cleared as soon as it is issued, not when its result
                // arrives, so it is sent only once even if registration drops and comes back.
                cmdSetChannelInfoData = null;
            }
        }
    }

}
