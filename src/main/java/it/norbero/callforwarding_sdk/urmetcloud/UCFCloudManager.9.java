package it.norbero.callforwarding_sdk.urmetcloud;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.norbero.callforwarding_sdk.Crypt;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudClient;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudResponse;
import java.util.List;

/**
 * The fields below are inputs and outputs shared by every cloud action. Each action reads only the
 * ones its case in WebAPITask uses, so they must be set before the task starts.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class UCFCloudManager implements IRegistrationChangedListener
{
    /**
     * Only the default branch of onPostExecute sets IDLE here. Handled actions leave this status
     * to their own parse methods.
     */
    enum EStatus { NONE, IDLE, ACTION_REQUESTED }
    private EStatus status;

    enum ELogoutStatus { NONE, RESET_PUSH_NOTIFICATION_REGISTRATION_ID_REQUESTED, LOGOUT_REQUESTED }
    /**
     * The value names match the ECloudAction cases CREATE_108383_SIP_ACCOUNTS and
     * GET_108383_SIP_ACCOUNTS handled in WebAPITask.
     */
    enum ECreate108383SipAccountsStatus { NONE, CREATE_108383_SIP_ACCOUNTS_REQUESTED, GET_108383_SIP_ACCOUNTS_REQUESTED }
    enum ECreate2VoiceSipAccountsStatus { NONE, CREATE_2VOICE_SIP_ACCOUNTS_REQUESTED, GET_2VOICE_SIP_ACCOUNTS_REQUESTED }
    enum ESetAutoSipIdStatus { NONE, SET_SIP_DATA_REQUESTED }
    /**
     * The value names match the three ECloudAction cases ADD_DEVICE_TO_UC, ADD_CHANNELS_TO_DEVICE
     * and SET_MASTER_SHARING handled in WebAPITask.
     */
    enum ECreateAndActivateServiceStatus { NONE, ADD_DEVICE_TO_UC, ADD_CHANNELS_TO_DEVICE, SET_MASTER_SHARING }

    /**
     * Named like the onPostExecute parameter, so inside WebAPITask it must be reached as
     * UCFCloudManager.this.result.
     */
    private String result;
    private String origin;
    /**
     * Written on the background thread and read by the parse methods on the main thread. AsyncTask
     * makes the write visible before onPostExecute runs.
     */
    private WebCloudResponse webCloudResponse;
    /**
     * Read by both switches of WebAPITask. It must not change between execute and onPostExecute,
     * or a response is parsed by the wrong handler.
     */
    private ECloudAction currentAction;

    private String username;
    private String password;
    private String newPassword;
    private String email;
    private UCFCloudUser cloudUser;
    private String deviceStatus;
    private UCFSipCredentials sipCredentials;
    private String userDataAppId;
    private String userDataKey;
    private String userDataValue;
    private String deviceUID;
    /**
     * Used only by REPLACE_DEVICE, paired with deviceUID as the replacement.
     */
    private String oldDeviceUID;
    private EDeviceType deviceType;
    private String channelId;
    private String channelName;
    private String channelDescription;
    private int channelNumber;
    private List<Integer> channelNumbers;
    private String deviceInstallationName;
    /**
     * Numeric id used by ADD_CHANNELS_TO_DEVICE, unlike the string deviceUID used by the other
     * device calls.
     */
    private int deviceID;
    private String serviceName;
    private String sharingToken;
    private String serviceId;
    private String serviceDeviceUID;
    private String userID;
    private int channelFlags;

    /**
     * Set by GET_LAST_DEVICE_FW_VERSIONS, which reports through this flag instead of through
     * webCloudResponse.
     */
    private boolean lastDeviceFwVersionsRetrieved;

    private WebCloudClient webCloudClient;

    // Sends the current cloud action to the web client in the background, then parses the response
    private class WebAPITask extends AsyncTask<Object, Void, Object>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            startBusyTimer();

            // A null currentAction makes this switch throw NullPointerException, so an action must
            // be chosen before the task runs.
            switch(currentAction)
            {
                case GET_GDPR_STMS:
                    webCloudResponse = webCloudClient.getGdprStms(origin);
                    break;

                case CREATE_ACCOUNT:
                    // Variables declared in one case stay in scope for the whole switch block,
                    // hence the distinct names _gson and gson here and below.
                    Gson _gson = new GsonBuilder().create();
                    String _userJson = _gson.toJson(cloudUser);

                    // Only account creation adds the accepted GDPR statements to the user JSON.
                    // SET_USER_PROFILE sends cloudUser as serialized.
                    _userJson = addAcceptedGdprStmsToUserJson(_userJson);

                    webCloudResponse = webCloudClient.createAccount(_userJson);
                    break;

                case LOGIN:
                    webCloudResponse = webCloudClient.login(username, password);

                    break;

                case IS_ACCOUNT_ACTIVATED:
                    webCloudResponse = webCloudClient.isAccountActivated(username);
                    break;

                case SEND_ACTIVATION_EMAIL:
                    webCloudResponse = webCloudClient.sendActivationEmail(email);
                    break;

                case GET_GDPR_STATUS:
                    webCloudResponse = webCloudClient.getGdprStatus(origin);
                    break;

                case UPDATE_USER_GDPR:
                    String _gdprStmsJson = getUpdatedAcceptedGdprStmsJson();
                    webCloudResponse = webCloudClient.updateUserGdpr(_gdprStmsJson);
                    break;

                case CHANGE_PASSWORD:
                    webCloudResponse = webCloudClient.changePassword(password, newPassword);
                    break;

                case RECOVER_PASSWORD:
                    webCloudResponse = webCloudClient.recoverPassword(email);
                    break;

                case SET_USER_PROFILE:
                    Gson gson = new GsonBuilder().create();
                    String userJson = gson.toJson(cloudUser);

                    webCloudResponse = webCloudClient.setUserProfile(userJson);
                    break;

                case GET_USER_PROFILE:
                    webCloudResponse = webCloudClient.getUserProfile();
                    break;

                case SET_PUSH_NOTIFICATION_REGISTRATION_ID:
                    webCloudResponse = webCloudClient.setPushNotificationRegistrationID();
                    break;

                case RESET_PUSH_NOTIFICATION_REGISTRATION_ID:
                    webCloudResponse = webCloudClient.resetPushNotificationRegistrationID();
                    break;

                case LOGOUT:
                    webCloudResponse = webCloudClient.logout();
                    break;

                case CLONE_SIP_TO_UC:
                    // sipCredentials must be non-null for this case and the four SIP account cases
                    // below, since all three of its fields are read.
                    webCloudResponse = webCloudClient.cloneSipToUc(sipCredentials.getUsername(), sipCredentials.getPassword(), sipCredentials.getRealm());
                    break;

                case CREATE_SIP_ACCOUNT:
                case CREATE_AUTOGENERATED_SIP_ACCOUNT:
                case CREATE_APP_INSTANCE_SIP_ACCOUNT:
                case CREATE_1XXX58A_SIP_ACCOUNT:
                    webCloudResponse = webCloudClient.createSipAccount(sipCredentials.getUsername(), sipCredentials.getPassword(), sipCredentials.getRealm());
                    break;

                case SET_AUTO_SIP_ID:
                case SET_EXISTING_SIP_ID:
                case SET_PERSONAL_SIP_DATA:
                    // The value is encrypted before upload. GET_PERSONAL_SIP_DATA fetches it back
                    // without decrypting in this task.
                    String encryptedUserDataValue = Crypt.encryptString(userDataValue);
                    webCloudResponse = webCloudClient.setUserAppData(userDataAppId, userDataKey, encryptedUserDataValue);
                    break;

                case GET_PERSONAL_SIP_DATA:
                    webCloudResponse = webCloudClient.getUserAppData(userDataAppId, userDataKey);
                    break;

                case GET_SERVICES:
                    webCloudResponse = webCloudClient.getMyDevices();
                    break;

                case GET_DEVICE_STATUS:
                    webCloudResponse = webCloudClient.getDeviceStatus(deviceUID);
                    break;

                case SET_DEVICE_STATUS:
                    webCloudResponse = webCloudClient.setDeviceStatus(deviceUID, deviceStatus);
                    break;

                case SET_CHANNEL_INFO:
                    webCloudResponse = webCloudClient.setChannelInfo(channelId, channelName, channelDescription);
                    break;

                case CREATE_108383_SIP_ACCOUNTS:
                    webCloudResponse = webCloudClient.create108383SipAccounts(deviceUID);
                    break;

                case GET_108383_SIP_ACCOUNTS:
                    webCloudResponse = webCloudClient.get108383SipAccounts(deviceUID);
                    break;

                case CREATE_2VOICE_SIP_ACCOUNTS:
                    webCloudResponse = webCloudClient.create2VoiceSipAccounts(deviceUID);
                    break;

                case GET_2VOICE_SIP_ACCOUNTS:
                    webCloudResponse = webCloudClient.get2VoiceSipAccounts(deviceUID, channelNumber);
                    break;

                case SET_DEVICE_INSTALLATION_NAME:
                    webCloudResponse = webCloudClient.setDeviceInstallationName(deviceUID, deviceInstallationName);
                    break;

                case GET_LAST_DEVICE_FW_VERSIONS:
                    // This case leaves webCloudResponse untouched, so it still holds the previous
                    // action's response.
                    lastDeviceFwVersionsRetrieved = retrieveLastDeviceFwVersions();
                    break;

                case ACTIVATE_SERVICE:
                    webCloudResponse = webCloudClient.setNewSharing(sharingToken);
                    break;

                case SET_SERVICE_NAME:
                    webCloudResponse = webCloudClient.setChannelRelationName(serviceId, serviceName);
                    break;

                case GET_SERVICE_SHARING_USERS:
                    webCloudResponse = webCloudClient.getChannelSharingUsers(serviceDeviceUID, serviceId);
                    break;

                case REMOVE_PERSONAL_SERVICE:
                    webCloudResponse = webCloudClient.removePersonalChannelRelation(serviceDeviceUID, serviceId);
                    break;

                case REMOVE_SERVICE_SHARING:
                    webCloudResponse = webCloudClient.removeChannelSharing(serviceId, userID);
                    break;

                case GET_SERVICE_SHARING_TOKEN:
                    webCloudResponse = webCloudClient.getChannelSharingToken(serviceId);
                    break;

                case REPLACE_DEVICE:
                    webCloudResponse = webCloudClient.replaceDevice(oldDeviceUID, deviceUID);
                    break;

                case DELETE_ACCOUNT:
                    webCloudResponse = webCloudClient.deleteAccount();
                    break;

                case ADD_DEVICE_TO_UC:
                    // deviceType must be non-null here and in ADD_CHANNELS_TO_DEVICE, because
                    // toString is called on it.
                    webCloudResponse = webCloudClient.addDeviceToUC(deviceType.toString(), deviceUID);
                    break;

                case ADD_CHANNELS_TO_DEVICE:
                    webCloudResponse = webCloudClient.addChannelsToDevice(deviceID, deviceType.toString(), channelNumbers);
                    break;

                case SET_MASTER_SHARING:
                    webCloudResponse = webCloudClient.setMasterSharing(deviceUID, channelNumber, serviceName);
                    break;

                case GET_SIP_ACCOUNT_FROM_CHANNEL:
                    webCloudResponse = webCloudClient.getSipAccountFromChannel(deviceUID, channelNumber);
                    break;

                case SET_CHANNEL_FLAGS:
                    webCloudResponse = webCloudClient.setChannelFlags(deviceUID, channelNumber, channelFlags);
                    break;

                case GET_CHANNEL_FLAGS:
                    webCloudResponse = webCloudClient.getChannelFlags(deviceUID, channelNumber);
                    break;

                // No request is sent for an unlisted action. onPostExecute then only returns the
                // status to IDLE.
                default:
                    break;
            }

            // Results are passed back through fields, not through the return value, so
            // onPostExecute always receives null.
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            // Replaces a null result with an empty string, so the parse methods never get null
            // here.
            if(UCFCloudManager.this.result == null)
                UCFCloudManager.this.result = "";

            switch(currentAction)
            {
                case GET_GDPR_STMS:
                    parseGetGdprStmsResponse();
                    break;

                case CREATE_ACCOUNT:
                    parseCreateAccountResponse();
                    break;

                case LOGIN:
                    parseLoginResponse();
                    break;

                case IS_ACCOUNT_ACTIVATED:
                    parseIsAccountActivatedResponse();
                    break;

                case SEND_ACTIVATION_EMAIL:
                    parseSendActivationEmailResponse();
                    break;

                case GET_GDPR_STATUS:
                    parseGetGdprStatusResponse();
                    break;

                case UPDATE_USER_GDPR:
                    parseUpdateUserGdprResponse();
                    break;

                case CHANGE_PASSWORD:
                    parseChangePasswordResponse();
                    break;

                case RECOVER_PASSWORD:
                    parseRecoverPasswordResponse();
                    break;

                case DELETE_ACCOUNT:
                    parseDeleteAccountResponse();
                    break;

                case SET_USER_PROFILE:
                    parseSetUserProfileResponse();
                    break;

                case GET_USER_PROFILE:
                    parseGetUserProfileResponse();
                    break;

                case SET_PUSH_NOTIFICATION_REGISTRATION_ID:
                    parseSetPushNotificationRegistrationIdResponse();
                    break;

                case RESET_PUSH_NOTIFICATION_REGISTRATION_ID:
                    parseResetPushNotificationRegistrationIdResponse();
                    break;

                case LOGOUT:
                    parseLogoutResponse();
                    break;

                case CLONE_SIP_TO_UC:
                    parseCloneSipToUcResponse();
                    break;

                case CREATE_SIP_ACCOUNT:
                    // Falls through on purpose: a CREATE_SIP_ACCOUNT response goes through this
                    // parser and the next two in order, and CREATE_AUTOGENERATED_SIP_ACCOUNT
                    // through the last two.
                    parseCreateSipAccountResponse();
                    // falls through
                case CREATE_AUTOGENERATED_SIP_ACCOUNT:
                    parseCreateAutogeneratedSipAccountResponse();
                    // falls through
                case CREATE_APP_INSTANCE_SIP_ACCOUNT:
                    parseCreateAppInstanceSipAccountResponse();
                    break;

                // Sent by the same createSipAccount call as the three cases above, but parsed on
                // its own with no fall-through.
                case CREATE_1XXX58A_SIP_ACCOUNT:
                    parseCreate1XXX58ASipAccountResponse();
                    break;

                // All three SIP data writes share one request shape, so they share one parser.
                case SET_AUTO_SIP_ID:
                case SET_EXISTING_SIP_ID:
                case SET_PERSONAL_SIP_DATA:
                    parseSetPersonalSipDataResponse();
                    break;

                case GET_PERSONAL_SIP_DATA:
                    parseGetPersonalSipDataResponse();
                    break;

                case GET_SERVICES:
                    parseGetServicesResponse();
                    break;

                case GET_DEVICE_STATUS:
                    parseGetDeviceStatus();
                    break;

                case SET_DEVICE_STATUS:
                    parseSetDeviceStatus();
                    break;

                case SET_CHANNEL_INFO:
                    parseSetChannelInfo();
                    break;

                case CREATE_108383_SIP_ACCOUNTS:
                    parseCreate108383SipAccountsResponse();
                    break;

                case GET_108383_SIP_ACCOUNTS:
                    parseGet108383SipAccountsResponse();
                    break;

                case CREATE_2VOICE_SIP_ACCOUNTS:
                    parseCreate2VoiceSipAccountsResponse();
                    break;

                case GET_2VOICE_SIP_ACCOUNTS:
                    parseGet106016SipAccountsResponse();
                    break;

                case SET_DEVICE_INSTALLATION_NAME:
                    parseSetDeviceInstallationNameResponse();
                    break;

                case GET_LAST_DEVICE_FW_VERSIONS:
                    // The outcome of this action is in lastDeviceFwVersionsRetrieved, not in
                    // webCloudResponse.
                    parseGetLastDeviceFwVersionResponse();
                    break;

                case ACTIVATE_SERVICE:
                    parseSetNewServiceResponse();
                    break;

                case SET_SERVICE_NAME:
                    parseSetServiceNameResponse();
                    break;

                case GET_SERVICE_SHARING_USERS:
                    parseGetServiceSharingUsersResponse();
                    break;

                case REMOVE_PERSONAL_SERVICE:
                    parseRemovePersonalServiceResponse();
                    break;

                case REMOVE_SERVICE_SHARING:
                    parseRemoveServiceSharingResponse();
                    break;

                case GET_SERVICE_SHARING_TOKEN:
                    parseGetServiceSharingTokenResponse();
                    break;

                case REPLACE_DEVICE:
                    parseReplaceDeviceResponse();
                    break;

                case ADD_DEVICE_TO_UC:
                    parseAddDeviceToUCResponse();
                    break;

                case ADD_CHANNELS_TO_DEVICE:
                    parseAddChannelsToDeviceResponse();
                    break;

                case SET_MASTER_SHARING:
                    parseSetMasterSharingResponse();
                    break;

                case GET_SIP_ACCOUNT_FROM_CHANNEL:
                    parseGetSipAccountFromChannelResponse();
                    break;

                case SET_CHANNEL_FLAGS:
                    parseSetChannelFlags();
                    break;

                case GET_CHANNEL_FLAGS:
                    parseGetChannelFlags();
                    break;

                default:
                    // The only branch here that resets the status, for actions that sent no
                    // request.
                    status = EStatus.IDLE;
                    break;
            }
        }
    }
}
