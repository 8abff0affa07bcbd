/*
 * Turns scanned QR code text into device objects and picks the installation-wizard text for each
 * device kind. It also finishes the post-installation test by asking the device to leave
 * maintenance mode and then syncing one channel flag with the cloud, and it keeps a table of which
 * device classes are enabled. The static helpers hold no state. manageTestCompleteAction stores
 * the device and callback in the two instance fields, and updateChannelFlags and the nested
 * callbacks read them later, so it must run first. A shared progress dialog is shown when the
 * request is sent and dismissed on the handled outcomes.
 */
package it.norbero.callforwarding_app.Devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1720_1;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1723_98;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_15;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_16;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_18;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_19;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_3X;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1XXX_58A;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75401;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75402;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75403;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75404;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75405;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75406;
import it.norbero.callforwarding_sdk.Devices.UCFDevice7540X;
import it.norbero.callforwarding_sdk.Devices.UCFDeviceXXXX_58;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageLeaveMaintenanceModeResponse;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.linphone.core.LinphoneChatMessage;

public class UCFDeviceManager {
    /**
     * Device under test. Each manageTestCompleteAction call replaces it, and updateChannelFlags
     * reads it later, so the asynchronous callbacks act on whichever device was stored last.
     */
    protected UCFDevice currentDevice = new UCFDevice();
    /**
     * Receives the final outcome of the test-complete flow. It may be null; the early-exit and
     * maintenance-mode paths check for that before calling it.
     */
    protected ICloudDeviceActionListener cloudDeviceActionListener = null;

    /**
     * Returns null in three cases: the QR code is invalid, its type is UNDEFINED, or the type has
     * no device mapping. Otherwise the raw text is kept on the returned device.
     */
    public static UCFDevice convertToDevice(String qrCodeString) {
        UCFDevice device = null;
        // Null input is logged as the literal text "null" rather than passing null to the logger.
        Log.d("[UCFDeviceManager] Create UCFDevice from json: ", (qrCodeString != null ? qrCodeString : "null"));

        UCFQRCode ucfQrCode = new UCFQRCode(qrCodeString);
        if(ucfQrCode.isValid()) {
            if (ucfQrCode.getDeviceType() != EDeviceType.UNDEFINED) {
                device = UCFDeviceManager.convertToDevice(ucfQrCode.getDeviceType());
                if(device != null) device.setScannedQRCode(qrCodeString);
            }
        } else {
            Log.w("[UCFDeviceManager] Create UCFDevice from json: Invalid QR code!");
        }
        return device;
    }

    /**
     * Delegates entirely to UCFDevice, so the type-to-class mapping lives there.
     */
    public static UCFDevice convertToDevice(EDeviceType deviceType) {
        return UCFDevice.convertToDevice(deviceType);
    }

    /**
     * A null device gives an empty string. Both texts are formatted with the type name, the
     * installation name and the UID, in that order. Only CFW_1083_83 gets the extra link text,
     * appended after a single space.
     */
    public static String getShareDeviceInstallationInfoMessage(Context context, UCFDevice device) {
        String shareMessage = "";

        if(device != null) {
            if(device.getDeviceType() == EDeviceType.CFW_1083_83) {
                shareMessage = String.format(context.getString(R.string.settings_post_installation_test_share_message), device.getDeviceType().toString(), device.getDeviceInstallationName(), device.getDeviceUID());
                shareMessage += " " + context.getString(R.string.settings_post_installation_test_share_link);
            } else {
                shareMessage = String.format(context.getString(R.string.settings_post_installation_test_share_message_no_download_app), device.getDeviceType().toString(), device.getDeviceInstallationName(), device.getDeviceUID());
            }
        }

        return shareMessage;
    }

    /**
     * A null device gives an empty string. CFW_1723_98 gets its own step text and every other type
     * gets the generic one.
     */
    public static String getQrCodePageMessage(Context context, UCFDevice device) {
        String qrCodePageMessage = "";

        if(device != null) {
            if(device.getDeviceType() == EDeviceType.CFW_1723_98) {
                qrCodePageMessage = context.getString(R.string.cf_content_step2_1723b98);
            } else {
                qrCodePageMessage = context.getString(R.string.cf_content_step2);
            }
        }

        return qrCodePageMessage;
    }

    /**
     * The special text applies to any device whose class is or extends UCFDevice7540X. A null
     * device yields an empty string.
     */
    public static String getCheckDeviceConfigurationStatusMessage(Context context, UCFDevice device) {
        String checkDeviceConfigurationStatusMessage = "";

        if(device != null) {
            if(device instanceof UCFDevice7540X) {
                checkDeviceConfigurationStatusMessage = context.getString(R.string.cf_content_step4_cfw_7540X_1720b1);
            } else {
                checkDeviceConfigurationStatusMessage = context.getString(R.string.cf_content_step4);
            }
        }

        return checkDeviceConfigurationStatusMessage;
    }

    /**
     * Branches are tried in order: the 1760_3X family, checked by device type rather than by
     * class, comes first, then UCFDevice7540X, then UCFDeviceXXXX_58, then the generic text. A
     * null device yields an empty string.
     */
    public static String getConnectToDeviceHotspotMessage(Context context, UCFDevice device) {
        String connectToDeviceHotspotMessage = "";

        if(device != null) {
            if(device.getDeviceType().is1760_3X()) {
                String macAddress = device.getMacAddress();
                // The empty array default makes a null MAC address fall through to the placeholder
                // branch below.
                String[] device_mac = new String[]{};

                if (macAddress != null) {
                    device_mac = macAddress.split(":");
                }

                // The hotspot name ends with the last three bytes of the MAC address
                if(device_mac.length == 6) {
                    // With six colon-separated parts p0 to p5, the text receives p3+p4+p5 joined
                    // without separators.
                    connectToDeviceHotspotMessage = String.format(context.getString(R.string.cf_content_step5_cfw_1760_31), device_mac[3] + device_mac[4] + device_mac[5]);
                } else {
                    // Any MAC that does not split into exactly six parts, such as null, empty or
                    // dash-separated, gets this fixed placeholder.
                    connectToDeviceHotspotMessage = String.format(context.getString(R.string.cf_content_step5_cfw_1760_31), "XXXXXX");
                }
            } else if (device instanceof UCFDevice7540X) {
                // This text embeds the last four MAC digits as computed by UCFUtils.
                connectToDeviceHotspotMessage = String.format(context.getString(R.string.cf_content_step5_cfw_7540X_1720b1), UCFUtils.getLastFourMacDigits(device.getMacAddress()));
            } else if (device instanceof UCFDeviceXXXX_58) {
                connectToDeviceHotspotMessage = context.getString(R.string.cf_content_step5_cfw_58);
            } else {
                connectToDeviceHotspotMessage = context.getString(R.string.cf_content_step5_cfw);
            }
        }

        return connectToDeviceHotspotMessage;
    }

    /**
     * Three cases have their own text: UCFDevice7540X; UCFDevice1760_1X and UCFDevice1760_3X,
     * which share one; and UCFDevice1723_98. Anything else gets the generic text, and a null
     * device gives an empty string.
     */
    public static String getStoreConfigurationMessage(Context context, UCFDevice device) {
        String storeConfigurationMessage = "";

        if(device != null) {
            if(device instanceof UCFDevice7540X) {
                storeConfigurationMessage = context.getString(R.string.cf_content_step13_7540X_1720b1);
            } else if(device instanceof UCFDevice1760_1X || device instanceof UCFDevice1760_3X) {
                storeConfigurationMessage = context.getString(R.string.cf_content_step13_1760_16);
            } else if (device instanceof UCFDevice1723_98) {
                storeConfigurationMessage = context.getString(R.string.cf_content_step13_1723b98);
            } else {
                storeConfigurationMessage = context.getString(R.string.cf_content_step13);
            }
        }

        return storeConfigurationMessage;
    }

    /**
     * The fields are assigned before validation, so even a rejected call replaces the previous
     * device and callback. An invalid or null device fails at once with code 1. Otherwise the
     * progress dialog is shown and a leave-maintenance request is sent. Its reply or result
     * decides between success, failure, or a warning that still leads into the channel-flag sync.
     */
    public void manageTestCompleteAction(Activity ctx, UCFDevice device, ICloudDeviceActionListener callback) {

        currentDevice = device;
        cloudDeviceActionListener = callback;

        if(device == null || !device.isValid()) {
            UCFProgressDialog.getInstance().dismiss();
            if (cloudDeviceActionListener != null) {
                cloudDeviceActionListener.onActionFailed(1);
            }
            return;
        }

        // Shown before the asynchronous request so it stays visible until one of the listener
        // branches dismisses it.
        UCFProgressDialog.getInstance().show(ctx);

        currentDevice.leaveMaintenanceMode(new UCFMessageBase.UCFMessageBaseListener() {
            @Override
            public void onReceivedResponse(UCFMessageBase util, String messageId, String replyMessageId, String message, Date dateTime) {
                // A reply that does not parse, giving null, or that reports no success takes the
                // warning branch below.
                UCFMessageLeaveMaintenanceModeResponse response = (UCFMessageLeaveMaintenanceModeResponse) UCFMessageBase.fromJson(message);
                if (response != null && response.isResultSuccess()) {
                    // Only UCFDevice1760_1X devices continue to the channel-flag sync. For them
                    // the progress dialog stays up until updateChannelFlags finishes.
                    if (device instanceof UCFDevice1760_1X) {
                        updateChannelFlags(ctx);
                    } else {
                        UCFProgressDialog.getInstance().dismiss();
                        if (cloudDeviceActionListener != null) {
                            cloudDeviceActionListener.onActionComplete(0);
                        }
                    }
                } else {
                    // The warning is built inside runOnUiThread. Pressing its only button, since
                    // the dialog cannot be cancelled, runs the channel-flag sync for any device
                    // type, not only UCFDevice1760_1X.
                    ctx.runOnUiThread(() -> {
                        UCFProgressDialog.getInstance().dismiss();

                        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                                .setMessage(R.string.settings_post_installation_cannot_contact_remote_device)
                                .setCancelable(false)
                                .setTitle(R.string.warning)
                                .setPositiveButton(R.string.button_ok, (dialog1, id) -> updateChannelFlags(ctx)).create();

                        dialog.show();
                    });
                }
            }

            @Override
            public void onLinphoneChatMessageStateChanged(UCFMessageBase util, LinphoneChatMessage.State state) {
            }

            @Override
            public void onResult(UCFMessageBase util, UCFMessageBase.UCFMessageBaseListener.ResultType result, Bundle bundle) {
                // TIMEOUT shows the same warning as a negative reply, UNMANAGED counts as success
                // with code 0, and ERROR fails with code 1. Any other ResultType is ignored here.
                if (result == UCFMessageBase.UCFMessageBaseListener.ResultType.TIMEOUT) {
                    ctx.runOnUiThread(() -> {
                        UCFProgressDialog.getInstance().dismiss();

                        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                                .setMessage(R.string.settings_post_installation_cannot_contact_remote_device)
                                .setCancelable(false)
                                .setTitle(R.string.warning)
                                .setPositiveButton(R.string.button_ok, (dialog1, id) -> updateChannelFlags(ctx)).create();

                        dialog.show();
                    });
                } else if (result == UCFMessageBase.UCFMessageBaseListener.ResultType.UNMANAGED) {
                    UCFProgressDialog.getInstance().dismiss();
                    if (cloudDeviceActionListener != null) {
                        cloudDeviceActionListener.onActionComplete(0);
                    }
                } else if (result == UCFMessageBase.UCFMessageBaseListener.ResultType.ERROR) {
                    UCFProgressDialog.getInstance().dismiss();
                    if (cloudDeviceActionListener != null) {
                        cloudDeviceActionListener.onActionFailed(1);
                    }
                }
            }
        });
    }

    /**
     * Requires the current device's QR code to carry both a UID and a channel number, otherwise it
     * fails with code 1. It reads the channel flags, compares flag 1 with the QR code's low-power
     * value, writes to the cloud only on a mismatch, and keeps any local service copy in step.
     */
    protected void updateChannelFlags(Activity ctx) {
        if(currentDevice.getUCFQRCode() == null || currentDevice.getUCFQRCode().getDeviceUID() == null || currentDevice.getUCFQRCode().getChannelNumber() == null) {
            UCFProgressDialog.getInstance().dismiss();
            if (cloudDeviceActionListener != null) {
                cloudDeviceActionListener.onActionFailed(1);
            }
            return;
        }

        currentDevice.getChannelFlags(ctx, new ICloudDeviceActionListener() {
            @Override
            public void onActionComplete(int reason) {
                Log.d("[UCFDevice1760_16:manageTestComleteAction] get chanel flag result ", reason);

                if (reason == 0) {
                    // Looked up before any write so both branches below can refresh the cached
                    // flags. It may be null, in which case only the cloud and the device object
                    // are updated.
                    UCFService localService = UCFServiceManager.getInstance().getServiceByMacAddressOrUid(currentDevice.getDeviceUID(), null, currentDevice.getChannel());
                    // Channel flag 1 mirrors the low-power setting from the QR code
                    if (currentDevice.getUCFQRCode().getLowPowerEnabled() != currentDevice.hasChannelFlag(1)) {
                        // For example, if the QR code has low power enabled and flag 1 is absent,
                        // the flag is added and the new set is pushed to the cloud.
                        if (currentDevice.getUCFQRCode().getLowPowerEnabled()) {
                            currentDevice.addChannelFlag(1);
                        } else {
                            currentDevice.removeChannelFlag(1);
                        }
                        // Success is reported from within this callback, and the local service
                        // takes the flags value that the callback returns rather than the value
                        // that was sent.
                        UCFCloudManager.getInstance(ctx).setChannelFlags(currentDevice.getDeviceUID(), currentDevice.getChannel(), currentDevice.getChannelFlags(), new ICloudManagerListener() {
                            @Override
                            public void onSetChannelFlagsResult(int result, String channelDeviceUID, int channelNumber, int apartmentFlags) {
                                if (localService != null) localService.setChannelFlags(apartmentFlags);
                                UCFProgressDialog.getInstance().dismiss();
                                cloudDeviceActionListener.onActionComplete(0);
                            }
                        });
                    } else {
                        // The flags already agree, so no cloud call is made and the local cache
                        // takes the device's current flags.
                        if (localService != null) localService.setChannelFlags(currentDevice.getChannelFlags());
                        UCFProgressDialog.getInstance().dismiss();
                        cloudDeviceActionListener.onActionComplete(0);
                    }
                } else {
                    // A nonzero reason from the flag read is passed to the caller unchanged.
                    UCFProgressDialog.getInstance().dismiss();
                    cloudDeviceActionListener.onActionFailed(reason);
                }
            }

            @Override
            public void onActionFailed(int reason) {
                UCFProgressDialog.getInstance().dismiss();
                cloudDeviceActionListener.onActionFailed(reason);
            }
        });

    }

    /**
     * Built once when the class is initialised, so the UCFCustoms check for the 1760 family is
     * evaluated a single time. Keys are exact classes.
     */
    static Map<Class<?>, DeviceProperty> deviceEnabledMap = new HashMap<Class<?>, DeviceProperty>() {{
        put(UCFDevice1XXX_58A.class, new DeviceProperty(true));
        put(UCFDevice7540X.class, new DeviceProperty(true));
        put(UCFDevice75401.class, new DeviceProperty(true));
        put(UCFDevice75402.class, new DeviceProperty(true));
        put(UCFDevice75403.class, new DeviceProperty(true));
        put(UCFDevice75404.class, new DeviceProperty(true));
        put(UCFDevice75405.class, new DeviceProperty(true));
        put(UCFDevice75406.class, new DeviceProperty(true));
        put(UCFDevice1720_1.class, new DeviceProperty(true));
        put(UCFDevice1723_98.class, new DeviceProperty(true));
        put(UCFDevice1760_1X.class, new DeviceProperty(UCFCustoms.areTwoVoiceCloudDevicesSupported()));
        put(UCFDevice1760_15.class, new DeviceProperty(UCFCustoms.areTwoVoiceCloudDevicesSupported()));
        put(UCFDevice1760_16.class, new DeviceProperty(UCFCustoms.areTwoVoiceCloudDevicesSupported()));
        put(UCFDevice1760_18.class, new DeviceProperty(UCFCustoms.areTwoVoiceCloudDevicesSupported()));
        put(UCFDevice1760_19.class, new DeviceProperty(UCFCustoms.areTwoVoiceCloudDevicesSupported()));
        put(UCFDevice1760_3X.class, new DeviceProperty(UCFCustoms.areTwoVoiceCloudDevicesSupported()));
    }};

    /**
     * Holds the enabled switch for one device class in the table above.
     */
    static class DeviceProperty {
        boolean enabled;
        DeviceProperty(boolean enabled) { this.enabled = enabled;}
    }

    /**
     * Lookup uses the exact class, so a subclass not listed here counts as disabled even when its
     * parent is enabled. The containsKey test runs first and no null value is ever stored, so
     * requireNonNull never throws.
     */
    public static boolean isDeviceEnabled(Class<?> deviceClass) {
        return deviceEnabledMap.containsKey(deviceClass) && Objects.requireNonNull(deviceEnabledMap.get(deviceClass)).enabled;
    }
}
