/*
 * Models a call-forwarding device family whose setup and services are driven through cloud
 * requests that report back to the caller. Account creation chains two cloud calls: a status query
 * by QR code, then SIP account creation, which runs only if the query succeeds. A channel-info
 * request is sent at once when registration is Ok; otherwise it is held in cmdSetChannelInfoData
 * and replayed by onRegistrationChanged when registration turns Ok. The callbacks report through
 * the shared cloudDeviceActionListener field, which each action method overwrites, so results go
 * to whichever listener was set last. The class also validates scanned QR device types and maps
 * each setup wizard step to the next one.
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

public class UCFDevice1760_1X extends UCFDevice {
    /**
     * Holds at most one deferred set-channel-info request while registration is not Ok; a later
     * deferred call replaces it, and onRegistrationChanged sends it and clears it once
     * registration becomes Ok.
     */
    protected channelInfoStored cmdSetChannelInfoData = null;

    public UCFDevice1760_1X(EDeviceType devType) {
        super(devType);

        // Alarms use pull mode for this family; the capability number is passed through unchanged.
        setAlarmManagementMode(EAlarmManagementMode.PULL_ALARMS);
        addCapability(29);
    }

    @Override
    public void createSipAccounts(Context ctx, String qrCode, ICloudDeviceActionListener listener) {
        // The callbacks below read this field when they run, not when the call is made, so a later
        // action on this device redirects pending results to the newer listener.
        cloudDeviceActionListener = listener;

        final Context thisCtx = ctx;
        final UCFDevice thisDevice = this;

        // On a non-zero result the chain stops after onActionFailed, and SIP account creation is
        // never requested.
        UCFCloudManager.getInstance(ctx).getDeviceStatusByQRCode(getDeviceType(), qrCode, new ICloudManagerListener() {
            @Override
            public void onGetDeviceStatusResult(int resultCode, EDeviceStatus status, String deviceInstallationName, boolean doNotDisturbStatus) { // ricevo il deviceInstallationName
                if (resultCode != 0) {
                    if (cloudDeviceActionListener != null) {
                        cloudDeviceActionListener.onActionFailed(resultCode);
                    }
                    return;
                }

                // The installation name reaches the listener before account creation starts, so
                // the listener has it even if creation later fails.
                if(cloudDeviceActionListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("device_installation_name", deviceInstallationName);
                    cloudDeviceActionListener.onActionRequested(bundle);
                }

                UCFCloudManager.getInstance(thisCtx).create2VoiceSipAccounts(thisDevice, new ICloudManagerListener() {
                    @Override
                    public void onCreate2VoiceSipAccountsResult(int resultCode) {
                        Log.d("[UCFDevice1760_16] account creation result ", resultCode);

                        if (cloudDeviceActionListener != null) {
                            if (resultCode == 0) {
                                // extendedConfigurationEnabled returns false in this class, so
                                // here the installation name is always stored in the test manager
                                // and on the device before completion is reported.
                                if (!extendedConfigurationEnabled()) {
                                    UCFDeviceTestManager.getInstance().setDeviceInstallationName(deviceInstallationName);
                                    setDeviceInstallationName(deviceInstallationName);
                                }
                                cloudDeviceActionListener.onActionComplete(resultCode);
                            } else {
                                cloudDeviceActionListener.onActionFailed(resultCode);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setChannelInfo(Context ctx, String name, String description, ICloudDeviceActionListener listener) {
        cloudDeviceActionListener = listener;

        // The service is looked up by type SER_1760_16, this device's UID and its channel; null
        // means no matching service, which is reported as failure code 22.
        UCFService service = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_1760_16, getDeviceUID(), getChannel());
        if (service != null) {
            // Only a registration status of Ok sends the request now; every other status defers
            // it.
            if (getRegistrationStatus() == ERegistrationStatus.Ok) {
                UCFCloudManager.getInstance(ctx).setChannelInfo(service.getId(), name, description, new ICloudManagerListener() {
                    @Override
                    public void onSetChannelInfoResult(int resultCode) {
                        Log.d("[UCFDevice1760_16] set channel info result ", resultCode);

                        if (cloudDeviceActionListener != null) {
                            if (resultCode == 0) {
                                cloudDeviceActionListener.onActionComplete(resultCode);
                            } else {
                                cloudDeviceActionListener.onActionFailed(resultCode);
                            }
                        }
                    }
                });
            } else {
                // In the deferred case no callback fires yet; the listener hears the outcome only
                // after registration changes to Ok, and only if no newer deferred request has
                // replaced this one.
                cmdSetChannelInfoData = new channelInfoStored(ctx, service.getId(), name, description, listener);
            }
        } else {
            if (cloudDeviceActionListener != null) {
                cloudDeviceActionListener.onActionFailed(22);
            }
        }
    }

    /**
     * Plain holder for a deferred setChannelInfo call, including the context and listener needed
     * to replay it.
     */
    public static class channelInfoStored {
        public Context ctx;
        public String serviceId;
        public String name;
        public String description;
        public ICloudDeviceActionListener deviceActionListener;

        public channelInfoStored(Context thisCtx, String serviceId, String name, String description, ICloudDeviceActionListener listener) {
            this.ctx = thisCtx;
            this.serviceId = serviceId;
            this.name = name;
            this.description = description;
            this.deviceActionListener = listener;
        }
    }

    @Override
    public void onRegistrationChanged(ERegistrationStatus status) {
        // Acts only on a real change, so a repeated Ok notification does not replay anything a
        // second time.
        if (getRegistrationStatus() != status) {
            setRegistrationStatus(status);

            if (getRegistrationStatus() == ERegistrationStatus.Ok) {
                if (cmdSetChannelInfoData != null) {
                    // Restores the listener captured with the deferred request, because other
                    // action calls may have replaced the shared field since then.
                    cloudDeviceActionListener = cmdSetChannelInfoData.deviceActionListener;

                    UCFCloudManager.getInstance(cmdSetChannelInfoData.ctx).setChannelInfo(cmdSetChannelInfoData.serviceId, cmdSetChannelInfoData.name, cmdSetChannelInfoData.description, new ICloudManagerListener() {
                        @Override
                        public void onSetChannelInfoResult(int resultCode) {
                            Log.d("[UCFDevice1760_16] set channel info result ", resultCode);

                            if (cloudDeviceActionListener != null) {
                                if (resultCode == 0) {
                                    cloudDeviceActionListener.onActionComplete(resultCode);
                                } else {
                                    cloudDeviceActionListener.onActionFailed(resultCode);
                                }
                            }
                        }
                    });

                    // Cleared as soon as the request is issued, not when its result arrives, so a
                    // failed replay is not retried on a later registration.
                    cmdSetChannelInfoData = null;
                }
            }
        }
    }

    @Override
    public void leaveMaintenanceMode(final UCFMessageBase.UCFMessageBaseListener listener) {
        // Stays true unless a maintenance service with outbound SIP credentials exists and
        // sendMessage accepts the message.
        boolean error = true;

        UCFService service = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_MAINTENANCE, getDeviceUID(), 0);
        if (service != null && service.areOutSipCredentialsAvailable()) {
            UCFMessageLeaveMaintenanceModeRequest msg = new UCFMessageLeaveMaintenanceModeRequest(service, UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(), listener);
            if (UCFManager.getInstance().sendMessage(msg, service.getOutSipCredentials().getUsername())) {
                error = false;
            }
        }

        if (listener != null) {
            // Called synchronously, with a null message and an empty Bundle; OK means only that
            // the send was accepted, not that the device has answered.
            listener.onResult(null, error ? UCFMessageBase.UCFMessageBaseListener.ResultType.ERROR : UCFMessageBase.UCFMessageBaseListener.ResultType.OK, new Bundle());
        }
    }

    @Override
    public EManagementType deviceStatusManagementType() {
        return EManagementType.LOCAL;
    }

    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.CFWBC;
    }

    @Override
    public URL getRequestedManifestUrl() {
        return makeManifestUrl(getDeviceType());
    }

    @Override
    public boolean closeQrCodeBeforeContinue() {
        // The QR screen is closed before continuing only when the scanned code carries no token.
        return !getUCFQRCode().hasToken();
    }

    // check su PowerMode
    @Override
    public EFWUpgradeMode fwUpgradeAvailable() {
        // Defaults to unavailable; only a present QR code with low power disabled makes the
        // upgrade available, so a missing QR code also yields UNAVAILABLE_LOW_POWER_MODE.
        EFWUpgradeMode upgradeAvailable = EFWUpgradeMode.UNAVAILABLE_LOW_POWER_MODE;
        if (getUCFQRCode() != null) {
            if (getUCFQRCode().getLowPowerEnabled() == false) {
                upgradeAvailable = EFWUpgradeMode.AVAILABLE;
            }
        }
        return upgradeAvailable;
    }

    @Override
    public boolean isQrCodeExpired() {
        return false;
    }

    @Override
    public boolean isWifiOnly(String qrCodeFWVersion) {
        // Wi-Fi only for every firmware version, since the argument is ignored.
        return true;
    }

    @Override
    public CloudType getCloudType() {
        return CloudType._2Voice;
    }

    @Override
    public boolean shareDeviceInstallationInfo() {
        return false;
    }

    @Override
    public void activateService(Activity activity, boolean forceReActivation, ICloudDeviceActionListener listener) {
        final Activity thisActivity = activity;
        cloudDeviceActionListener = listener;

        // A forced reactivation hands off to the single-argument activateService and makes none of
        // the cloud calls below.
        if (forceReActivation) {
            activateService(thisActivity);
            return;
        }

        // Without a QR code nothing is sent and the listener is never called.
        if(getUCFQRCode() != null) {
            final UCFDevice thisDevice = this;

            //Create master shared service on cloud
            UCFCloudManager.getInstance(activity).getDeviceStatusByQRCode(getDeviceType(), getScannedQRCode(), new ICloudManagerListener() {
                @Override
                public void onGetDeviceStatusResult(int result, EDeviceStatus status, String serviceName, boolean doNotDisturbStatus) {
                    if (result == 0) {
                        // The service name returned by the status query is stored on the device
                        // and then used as the name of the master sharing service.
                        thisDevice.setServiceName(serviceName);

                        UCFCloudManager.getInstance(thisActivity).setMasterSharing(thisDevice.getDeviceUID(), thisDevice.getChannel(), serviceName, new ICloudManagerListener() {
                            @Override
                            public void onSetMasterSharingResult(int resultCode) {
                                Log.d("[UCFDevice1760_16] set master sharing service result ", resultCode);

                                if (cloudDeviceActionListener != null) {
                                    if (resultCode == 0) {
                                        // Success is reported twice, in this order:
                                        // onActionComplete, then onActionRequested with ACTION set
                                        // to SERVICE_CREATED_AND_ACTIVATED.
                                        cloudDeviceActionListener.onActionComplete(resultCode);

                                        Bundle bundle = new Bundle();
                                        bundle.putString("ACTION", "SERVICE_CREATED_AND_ACTIVATED");
                                        cloudDeviceActionListener.onActionRequested(bundle);
                                    } else {
                                        cloudDeviceActionListener.onActionFailed(resultCode);
                                    }
                                }
                            }
                        });
                    } else if (cloudDeviceActionListener != null) {
                        cloudDeviceActionListener.onActionFailed(result);
                    }
                }
            });
        }
    }

    @Override
    public UCFDeviceRetValue setScannedQRCode(String scannedQRCode) {
        // The base class validates first; only on NO_ERROR is the parsed type checked against the
        // eight accepted types, for example a CFW_1760_16 code sets device_type, while a
        // CFW_1760_31 code returns ERROR_UNKNOWN_DEVICE_TYPE and leaves device_type unchanged.
        UCFDeviceRetValue retValue = super.setScannedQRCode(scannedQRCode);

        if(retValue == UCFDeviceRetValue.NO_ERROR) {
            EDeviceType deviceType = qrCode.getDeviceType();
            switch (deviceType) {
                case CFW_1760_15:
                case CFW_1760_16:
                case CFW_1760_18:
                case CFW_1760_19:
                case CFW_1760_15U:
                case CFW_1760_16U:
                case CFW_1760_941:
                case CFW_12050250:
                    device_type = deviceType;
                    break;
                default:
                    retValue = UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE;
                    break;
            }
        }

        return retValue;
    }

    @Override
    public boolean extendedConfigurationEnabled() {
        return false;
    }

    @Override
    public boolean fwUpgradeCheckStatus(EDeviceStatus devStatus) {
        return true;
    }

    @Override
    public boolean deviceConfiguredFlagRequested() {
        return true;
    }

    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep step, Bundle bundle) {
        // Any step missing from the active table, such as scan_qr_code's predecessors in another
        // flow, falls through to unknown.
        EDviceConfigurationStep nextStep = EDviceConfigurationStep.unknown;

        // Always false in this class, so only the shorter table below is used here.
        if(extendedConfigurationEnabled() == true) {
            switch (step) {
                case choice_of_device:
                    nextStep = EDviceConfigurationStep.info_sub1;
                    break;
                case info_sub1:
                    nextStep = EDviceConfigurationStep.info_sub2;
                    break;
                case info_sub2:
                    nextStep = EDviceConfigurationStep.info_sub3;
                    break;
                case info_sub3:
                    nextStep = EDviceConfigurationStep.scan_qr_code;
                    break;
                case scan_qr_code:
                    nextStep = EDviceConfigurationStep.enter_device_installation_name;
                    break;
                case enter_device_installation_name:
                    nextStep = EDviceConfigurationStep.connect_to_device_hotspot;
                    break;
                // Neither this step nor enter_device_name or alarm_trigger_message is the target
                // of another entry, so they are reached only when the caller passes them in
                // directly.
                case check_device_configuration_status:
                    nextStep = EDviceConfigurationStep.connect_to_device_hotspot;
                    break;
                case connect_to_device_hotspot:
                    nextStep = EDviceConfigurationStep.choose_connection_type;
                    break;
                case enter_device_name:
                    nextStep = EDviceConfigurationStep.choose_connection_type;
                    break;
                case choose_connection_type:
                    nextStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                    // Ethernet skips the Wi-Fi interval step: a bundle with isEth true leads to
                    // ip_routing_options, while a null bundle, a missing key or false keeps
                    // switch_off_wifi_connection_interval.
                    if (bundle != null) {
                        if (bundle.containsKey("isEth")) {
                            if (bundle.getBoolean("isEth")) {
                                nextStep = EDviceConfigurationStep.ip_routing_options;
                            }
                        }
                    }
                    break;
                case switch_off_wifi_connection_interval:
                    nextStep = EDviceConfigurationStep.ip_routing_options;
                    break;
                case ip_routing_options:
                    nextStep = EDviceConfigurationStep.select_video_quality;
                    break;
                case select_video_quality:
                    nextStep = EDviceConfigurationStep.send_config_to_device;
                    break;
                case other_config:
                    nextStep = EDviceConfigurationStep.send_config_to_device;
                    break;
                case alarm_trigger_message:
                    nextStep = EDviceConfigurationStep.other_config;
                    break;
                case send_config_to_device:
                    nextStep = EDviceConfigurationStep.configuration_successful;
                    break;
                case configuration_successful:
                    nextStep = EDviceConfigurationStep.unknown;
                    break;
            }
        }
        else{
            // Compared with the extended flow, this one has no installation name step after
            // scan_qr_code, and ip_routing_options goes straight to send_config_to_device with no
            // video quality step.
            switch (step) {
                case choice_of_device:
                    nextStep = EDviceConfigurationStep.info_sub1;
                    break;
                case info_sub1:
                    nextStep = EDviceConfigurationStep.info_sub2;
                    break;
                case info_sub2:
                    nextStep = EDviceConfigurationStep.info_sub3;
                    break;
                case info_sub3:
                    nextStep = EDviceConfigurationStep.scan_qr_code;
                    break;
                case scan_qr_code:
                    nextStep = EDviceConfigurationStep.connect_to_device_hotspot;
                    break;
                case connect_to_device_hotspot:
                    nextStep = EDviceConfigurationStep.choose_connection_type;
                    break;
                case choose_connection_type:
                    nextStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                    if (bundle != null) {
                        if (bundle.containsKey("isEth")) {
                            if (bundle.getBoolean("isEth")) {
                                nextStep = EDviceConfigurationStep.ip_routing_options;
                            }
                        }
                    }
                    break;
                case switch_off_wifi_connection_interval:
                    nextStep = EDviceConfigurationStep.ip_routing_options;
                    break;
                case ip_routing_options:
                    nextStep = EDviceConfigurationStep.send_config_to_device;
                    break;
                case send_config_to_device:
                    nextStep = EDviceConfigurationStep.configuration_successful;
                    break;
                // Ends the wizard by returning unknown, the same value returned for unlisted
                // steps.
                case configuration_successful:
                    nextStep = EDviceConfigurationStep.unknown;
                    break;
            }
        }

        return nextStep;
    }
}
