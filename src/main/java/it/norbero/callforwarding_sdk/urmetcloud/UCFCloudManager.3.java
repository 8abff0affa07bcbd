package it.norbero.callforwarding_sdk.urmetcloud;

import android.content.Context;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFCloudGdprStm;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import java.util.List;

/**
 * Runs at most one cloud request at a time. Every public entry point reports 1001 to its own
 * listener callback when isBusy() is true, and then returns without touching state. Otherwise it
 * sets status to ACTION_REQUESTED, stores its arguments in shared fields, sets currentAction and
 * starts a WebAPITask that reads them. Every request reuses these fields, so a new action
 * overwrites values left by the previous one.
 */
public final class UCFCloudManager implements IRegistrationChangedListener {
    private List<UCFCloudGdprStm> cloudGdprStms;
    private int channelNumber;
    private List<Integer> channelNumbers;
    private int deviceID;
    private String deviceUID;
    private String email;
    private String oldDeviceUID;
    private String password;
    private String serviceName;
    private String userID;
    private UCFCloudUser cloudUser;
    private UCFDevice currentDevice;
    private ICloudManagerListener cloudManagerListener;
    private String newPassword;
    private String serviceId;
    private EDeviceType deviceType;
    private String serviceDeviceUID;
    private Context mContext;
    private EStatus status;
    private ECloudAction currentAction;
    private ELogoutStatus logoutStatus;
    private ECreateAndActivateServiceStatus createAndActivateServiceStatus;

    /**
     * status is NONE or IDLE when no request is pending, and ACTION_REQUESTED from the moment a
     * request is accepted.
     */
    enum EStatus {
        NONE,
        IDLE,
        ACTION_REQUESTED
    }

    enum ELogoutStatus {
        NONE,
        RESET_PUSH_NOTIFICATION_REGISTRATION_ID_REQUESTED,
        LOGOUT_REQUESTED
    }

    enum ECreateAndActivateServiceStatus {
        NONE,
        ADD_DEVICE_TO_UC,
        ADD_CHANNELS_TO_DEVICE,
        SET_MASTER_SHARING
    }

    /**
     * Checks run in a fixed order and stop at the first failure: a null or invalid device reports
     * 1014, an invalid QR code 1014, an expired QR code 1015, the activated-service limit 1016. A
     * busy manager reports 1001 before any of these, and the device is not stored in that case.
     */
    public synchronized void createAndActivateService(UCFDevice device, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling setNewService...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onCreateAndActivateServiceResult(1001);
            }
            return;
        }
        this.currentDevice = device;
        // currentDevice is assigned before validation, so a rejected device still replaces the
        // previously stored one.
        if (device != null && this.currentDevice.isValid()) {
            if (!this.currentDevice.getUCFQRCode().isValid()) {
                if (cloudManagerListener != null) {
                    cloudManagerListener.onCreateAndActivateServiceResult(1014);
                }
                return;
            }
            if (this.currentDevice.isQrCodeExpired()) {
                if (cloudManagerListener != null) {
                    cloudManagerListener.onCreateAndActivateServiceResult(1015);
                }
                return;
            } else if (UCFServiceManager.getInstance().isMaxActivatedServicesReached()) {
                if (cloudManagerListener != null) {
                    cloudManagerListener.onCreateAndActivateServiceResult(1016);
                }
                return;
            } else {
                this.status = EStatus.ACTION_REQUESTED;
                this.deviceType = this.currentDevice.getDeviceType();
                this.deviceUID = this.currentDevice.getDeviceUID();
                try {
                    // getChannel() may throw. Any exception is reported as 1014, the same code as
                    // an invalid device or QR code.
                    this.channelNumber = this.currentDevice.getChannel();
                } catch (Exception e) {
                    if (cloudManagerListener != null) {
                        cloudManagerListener.onCreateAndActivateServiceResult(1014);
                    }
                    return;
                }
                this.serviceName = this.currentDevice.getServiceName();
                this.cloudManagerListener = cloudManagerListener;
                // This starts a multi-step chain whose steps are listed in
                // ECreateAndActivateServiceStatus. The no-argument overloads of addDeviceToUC,
                // addChannelsToDevice and setMasterSharing send their requests from the fields
                // stored above. They leave the listener and those fields untouched.
                this.createAndActivateServiceStatus = ECreateAndActivateServiceStatus.ADD_DEVICE_TO_UC;
                addDeviceToUC();
                return;
            }
        }
        if (cloudManagerListener != null) {
            cloudManagerListener.onCreateAndActivateServiceResult(1014);
        }
    }

    public synchronized void setServiceName(String serviceID, String serviceName, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling setServiceName...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onSetServiceNameResult(1001);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.serviceId = serviceID;
        this.serviceName = serviceName;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.SET_SERVICE_NAME;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void getServiceSharingUsers(String serviceDeviceUID, String serviceID, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling getServiceSharingUsers...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onGetServiceSharingUsersResult(1001, null);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.serviceId = serviceID;
        this.serviceDeviceUID = serviceDeviceUID;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.GET_SERVICE_SHARING_USERS;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void removePersonalService(String serviceDeviceUID, String serviceID, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling removePersonalService...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onRemovePersonalServiceResult(1001);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.serviceId = serviceID;
        this.serviceDeviceUID = serviceDeviceUID;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.REMOVE_PERSONAL_SERVICE;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void removeServiceSharing(String serviceID, String userID, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling removeServiceSharing...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onRemoveServiceSharingResult(1001);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.serviceId = serviceID;
        this.userID = userID;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.REMOVE_SERVICE_SHARING;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void getServiceSharingToken(String serviceID, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling getServiceSharingToken...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onGetServiceSharingTokenResult(1001, null);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.serviceId = serviceID;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.GET_SERVICE_SHARING_TOKEN;
        new WebAPITask().execute(new Object[0]);
    }

    /**
     * The new UID goes into deviceUID, the same field addDeviceToUC and setMasterSharing read. The
     * old UID is kept separately in oldDeviceUID.
     */
    public synchronized void replaceDevice(String oldDeviceUID, String newDeviceUID, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling replaceDevice...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onReplaceDeviceResult(1001);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.oldDeviceUID = oldDeviceUID;
        this.deviceUID = newDeviceUID;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.REPLACE_DEVICE;
        new WebAPITask().execute(new Object[0]);
    }

    /**
     * This public overload does not touch createAndActivateServiceStatus. Only
     * createAndActivateService sets it.
     */
    public synchronized void addDeviceToUC(EDeviceType deviceType, String deviceUID, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling add device to UC...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                // There is no device ID on this path, so -1 is passed as the second argument.
                cloudManagerListener.onAddDeviceToUCResult(1001, -1);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceType = deviceType;
        this.deviceUID = deviceUID;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.ADD_DEVICE_TO_UC;
        new WebAPITask().execute(new Object[0]);
    }

    private synchronized void addDeviceToUC() {
        Log.d("[UCFCloudManager] Calling add device to UC...");
        this.status = EStatus.ACTION_REQUESTED;
        this.currentAction = ECloudAction.ADD_DEVICE_TO_UC;
        new WebAPITask().execute(new Object[0]);
    }

    /**
     * channelNumbers is stored as given. Changes the caller makes to the list before the request
     * reads it will be seen by the request.
     */
    public synchronized void addChannelsToDevice(int deviceID, EDeviceType deviceType, List<Integer> channelNumbers, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling add channels to device...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onAddChannelsToDeviceResult(1001, null);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceID = deviceID;
        this.deviceType = deviceType;
        this.channelNumbers = channelNumbers;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.ADD_CHANNELS_TO_DEVICE;
        new WebAPITask().execute(new Object[0]);
    }

    private synchronized void addChannelsToDevice() {
        Log.d("[UCFCloudManager] Calling add channels to device...");
        this.status = EStatus.ACTION_REQUESTED;
        this.currentAction = ECloudAction.ADD_CHANNELS_TO_DEVICE;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void setMasterSharing(String deviceUID, int channelNumber, String serviceName, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling set master sharing...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onSetMasterSharingResult(1001);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceUID = deviceUID;
        this.channelNumber = channelNumber;
        this.serviceName = serviceName;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.SET_MASTER_SHARING;
        new WebAPITask().execute(new Object[0]);
    }

    private synchronized void setMasterSharing() {
        Log.d("[UCFCloudManager] Calling set master sharing...");
        this.status = EStatus.ACTION_REQUESTED;
        this.currentAction = ECloudAction.SET_MASTER_SHARING;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void getSipAccountFromChannel(String deviceUID, int channelNumber, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling get sip account from channel...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onGetSipAccountFromChannelResult(1001, null);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.deviceUID = deviceUID;
        this.channelNumber = channelNumber;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.GET_SIP_ACCOUNT_FROM_CHANNEL;
        new WebAPITask().execute(new Object[0]);
    }

    /**
     * Validation order is busy (1001), empty old or new password (1002), new password shorter than
     * the configured minimum (1007), then a new password rejected by isPasswordValid against the
     * current username (1006). Only the new password is checked for length and validity.
     */
    public synchronized void changePassword(String oldPassword, String newPassword, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling changePassword...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onChangePasswordResult(1001);
            }
            return;
        } else if (oldPassword.length() == 0 || newPassword.length() == 0) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onChangePasswordResult(1002);
            }
            return;
        } else if (newPassword.length() < UCFCustoms.getInstance().getPasswordMinLength()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onChangePasswordResult(1007);
            }
            return;
        } else if (!UCFCloudUser.isPasswordValid(newPassword, getCurrentUser().getUsername())) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onChangePasswordResult(1006);
            }
            return;
        } else {
            this.status = EStatus.ACTION_REQUESTED;
            // The old password goes into the shared password field, and the new one into
            // newPassword.
            this.password = oldPassword;
            this.newPassword = newPassword;
            this.cloudManagerListener = cloudManagerListener;
            this.currentAction = ECloudAction.CHANGE_PASSWORD;
            new WebAPITask().execute(new Object[0]);
        }
    }

    /**
     * A null or empty email reports 1002, and a malformed one reports 1005. This entry point has
     * no isBusy() check, so it can start while another action's status is still set.
     */
    public synchronized void recoverPassword(String email, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling recoverPassword...");
        if (email != null && email.length() >= 1) {
            if (!UCFCloudUser.isEmailValid(email)) {
                if (cloudManagerListener != null) {
                    cloudManagerListener.onRecoverPasswordResult(1005);
                }
                return;
            }
            this.status = EStatus.ACTION_REQUESTED;
            this.email = email;
            this.cloudManagerListener = cloudManagerListener;
            this.currentAction = ECloudAction.RECOVER_PASSWORD;
            new WebAPITask().execute(new Object[0]);
            return;
        }
        if (cloudManagerListener != null) {
            cloudManagerListener.onRecoverPasswordResult(1002);
        }
    }

    /**
     * The exit flag is written before logout runs, so it stays set even when logout reports 1001
     * for a busy manager.
     */
    public synchronized void logoutAndSetExit(ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling logoutAndSetExit...");
        UCFCustoms.setExit(this.mContext, true);
        logout(cloudManagerListener);
    }

    /**
     * Auto-login is turned off before logout runs, so it stays off even when logout reports 1001
     * for a busy manager.
     */
    public synchronized void logoutAndForget(ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling logoutAndForget...");
        UCFCustoms.setAutoLogin(this.mContext, false);
        logout(cloudManagerListener);
    }

    /**
     * Logout takes two requests. The push registration ID is reset first
     * (RESET_PUSH_NOTIFICATION_REGISTRATION_ID_REQUESTED), and the actual logout is sent by the
     * private logout() overload (LOGOUT_REQUESTED). logoutStatus records which of the two is
     * pending.
     */
    public synchronized void logout(ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling logout...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onLogoutResult(1001);
            }
            return;
        }
        // GDPR consents are cleared locally before any request is sent. They stay cleared even if
        // a later step fails.
        if (isLoggedIn()) {
            for (UCFCloudGdprStm stm : this.cloudGdprStms) {
                stm.setAccepted(0);
                stm.setApprovalDate("");
            }
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.logoutStatus = ELogoutStatus.RESET_PUSH_NOTIFICATION_REGISTRATION_ID_REQUESTED;
        this.cloudManagerListener = cloudManagerListener;
        // This calls the private overload, which has no isBusy() check, because status is already
        // ACTION_REQUESTED at this point.
        resetPushNotificationRegistrationID();
    }

    /**
     * This is the second step of logout. It has no busy check and reuses the listener stored by
     * the public logout.
     */
    private synchronized void logout() {
        this.status = EStatus.ACTION_REQUESTED;
        this.logoutStatus = ELogoutStatus.LOGOUT_REQUESTED;
        this.currentAction = ECloudAction.LOGOUT;
        new WebAPITask().execute(new Object[0]);
    }

    /**
     * Only the listener is stored here. Status and currentAction are set by the private overload,
     * which other flows can call without a busy check.
     */
    public synchronized void getServices(ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling getServices...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onGetServicesResult(1001);
            }
            return;
        }
        this.cloudManagerListener = cloudManagerListener;
        getServices();
    }

    private synchronized void getServices() {
        this.status = EStatus.ACTION_REQUESTED;
        this.currentAction = ECloudAction.GET_SERVICES;
        new WebAPITask().execute(new Object[0]);
    }

    public synchronized void setUserProfile(UCFCloudUser cloudUser, ICloudManagerListener cloudManagerListener) {
        Log.d("[UCFCloudManager] Calling setUserProfile...");
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onSetUserProfileResult(1001);
            }
            return;
        }
        this.status = EStatus.ACTION_REQUESTED;
        this.cloudUser = cloudUser;
        this.cloudManagerListener = cloudManagerListener;
        this.currentAction = ECloudAction.SET_USER_PROFILE;
        new WebAPITask().execute(new Object[0]);
    }

    /**
     * This is private and only stores the listener. The request itself is sent by the no-argument
     * overload.
     */
    private synchronized void getUserProfile(ICloudManagerListener cloudManagerListener) {
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onGetUserProfileResult(1001, null);
            }
            return;
        }
        this.cloudManagerListener = cloudManagerListener;
        getUserProfile();
    }

    private synchronized void getUserProfile() {
        this.status = EStatus.ACTION_REQUESTED;
        this.currentAction = ECloudAction.GET_USER_PROFILE;
        new WebAPITask().execute(new Object[0]);
    }

    /**
     * Same pattern as getServices: the public method checks busy and stores the listener, and the
     * private overload sends the request.
     */
    public synchronized void setPushNotificationRegistrationID(ICloudManagerListener cloudManagerListener) {
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onSetPushNotificationRegistrationIdResult(1001);
            }
            return;
        }
        this.cloudManagerListener = cloudManagerListener;
        setPushNotificationRegistrationID();
    }

    private synchronized void setPushNotificationRegistrationID() {
        this.status = EStatus.ACTION_REQUESTED;
        this.currentAction = ECloudAction.SET_PUSH_NOTIFICATION_REGISTRATION_ID;
        new WebAPITask().execute(new Object[0]);
    }

    /**
     * logout uses the private overload directly, so its reset request keeps the listener logout
     * stored.
     */
    public synchronized void resetPushNotificationRegistrationID(ICloudManagerListener cloudManagerListener) {
        if (isBusy()) {
            if (cloudManagerListener != null) {
                cloudManagerListener.onResetPushNotificationRegistrationIdResult(1001);
            }
            return;
        }
        this.cloudManagerListener = cloudManagerListener;
        resetPushNotificationRegistrationID();
    }

    private synchronized void resetPushNotificationRegistrationID() {
        this.status = EStatus.ACTION_REQUESTED;
        this.currentAction = ECloudAction.RESET_PUSH_NOTIFICATION_REGISTRATION_ID;
        new WebAPITask().execute(new Object[0]);
    }

    /**
     * The busy case is reported through onGetUserProfileResult with a null profile.
     */
    public synchronized void deleteAccount(ICloudManagerListener listener) {
        if (isBusy()) {
            if (listener != null) {
                listener.onGetUserProfileResult(1001, null);
            }
            return;
        }
        this.cloudManagerListener = listener;
        this.status = EStatus.ACTION_REQUESTED;
        this.currentAction = ECloudAction.DELETE_ACCOUNT;
        new WebAPITask().execute(new Object[0]);
    }
}
