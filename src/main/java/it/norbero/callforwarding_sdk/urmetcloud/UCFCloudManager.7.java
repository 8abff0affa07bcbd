package it.norbero.callforwarding_sdk.urmetcloud;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudClient;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Turns cloud responses into listener callbacks and chains the create-and-activate-service steps.
 * Each parse method reads the shared webCloudResponse field, so it must hold the response to the
 * request being parsed. A result of 0 means success throughout.
 */
public final class UCFCloudManager implements IRegistrationChangedListener {
    private EStatus status;
    private ECreateAndActivateServiceStatus createAndActivateServiceStatus;
    private ECreate108383SipAccountsStatus create108383SipAccountsStatus;
    private boolean lastDeviceFwVersionsRetrieved;
    private ICloudManagerListener cloudManagerListener;
    private WebCloudResponse webCloudResponse;
    private String deviceUID;
    private EDeviceType deviceType;
    private String deviceMacAddress;
    private String serviceId;
    private String serviceName;
    private List<Integer> channelNumbers;

    private UCFCloudUser currentUser;
    private int channelNumber;
    private int deviceID;

    /**
     * Every parse method sets IDLE before it calls the listener or starts a chained request, on
     * success and on failure alike.
     */
    enum EStatus {
        NONE,
        IDLE,
        ACTION_REQUESTED,
    }

    /**
     * When GET_108383_SIP_ACCOUNTS_REQUESTED is set, the get-accounts response finishes a create
     * request and is reported through the create callback, not the get callback.
     */
    enum ECreate108383SipAccountsStatus {
        NONE,
        CREATE_108383_SIP_ACCOUNTS_REQUESTED,
        GET_108383_SIP_ACCOUNTS_REQUESTED,
    }

    /**
     * Steps run in this order: ADD_DEVICE_TO_UC, then ADD_CHANNELS_TO_DEVICE, then
     * SET_MASTER_SHARING, then back to NONE. Devices of cloud type _2Voice skip
     * ADD_CHANNELS_TO_DEVICE.
     */
    enum ECreateAndActivateServiceStatus {
        NONE,
        ADD_DEVICE_TO_UC,
        ADD_CHANNELS_TO_DEVICE,
        SET_MASTER_SHARING,
    }

    /**
     * On success, stores the raw accounts JSON in new installer data, with the selected channel 0
     * and no earlier test activation. The test manager and the firmware upgrade manager receive
     * the same instance. This method never resets create108383SipAccountsStatus.
     */
    private void parseGetSipAccountsResponse()
    {
        if (webCloudResponse.getResult() == 0)
        {
            Log.i("[UCFCloudManager] GetSipAccounts succeeded!");

            UCFDeviceInstallerData deviceInstallerData = new UCFDeviceInstallerData();
            deviceInstallerData.setHasBeenTestPreviouslyActivated(false);
            deviceInstallerData.setDeviceUID(deviceUID);
            deviceInstallerData.setDeviceMacAddress(deviceMacAddress);
            deviceInstallerData.setSelectedChannelNumber(0);
            deviceInstallerData.setSipAccountsJson(webCloudResponse.getData());

            UCFDeviceTestManager.getInstance().setDeviceInstallerData(deviceInstallerData);
            UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallerData(deviceInstallerData);

            status = EStatus.IDLE;
            // Routing depends only on the flow state, not on the result, so a failed get during a
            // create is still reported as a create result.
            if (create108383SipAccountsStatus == ECreate108383SipAccountsStatus.GET_108383_SIP_ACCOUNTS_REQUESTED)
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onCreate108383SipAccountsResult(webCloudResponse.getResult());
            }
            else
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onGet108383SipAccountsResult(webCloudResponse.getResult());
            }
        }
        else
        {
            Log.i("[UCFCloudManager] Get108383SipAccounts failed.");

            status = EStatus.IDLE;
            if (create108383SipAccountsStatus == ECreate108383SipAccountsStatus.GET_108383_SIP_ACCOUNTS_REQUESTED)
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onCreate108383SipAccountsResult(webCloudResponse.getResult());
            }
            else
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onGet108383SipAccountsResult(webCloudResponse.getResult());
            }
        }
    }

    /**
     * If the response has no "data" object, this returns after setting IDLE, and the listener is
     * never called.
     */
    private void parseSetChannelFlags() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] SetChannelFlags succeeded!");
            status = EStatus.IDLE;

            JSONObject json = WebCloudClient.createJSONObject(webCloudResponse.getData());
            JSONObject data = (JSONObject) json.get("data");
            if (data == null) return;

            Log.i("[UCFCloudManager] channel flags are ",data.get("flags"));

            if (cloudManagerListener != null)
            {
                String uid = "";
                int channel_number = -1;
                int flags = -1;

                if (data.containsKey("uid"))
                    uid = (String) data.get("uid");

                // channel_number arrives as a JSON string, so it is parsed from text. A
                // non-numeric value throws NumberFormatException.
                if (data.containsKey("channel_number"))
                    channel_number = Integer.valueOf(((String)data.get("channel_number")).toUpperCase());

                // flags arrives as a JSON number, which json-simple returns as Long.
                if (data.containsKey("flags"))
                    flags = ((Long) data.get("flags")).intValue();

                // Any missing key keeps its default: "" for uid and -1 for channel_number and
                // flags. These are the same values sent on failure.
                cloudManagerListener.onSetChannelFlagsResult(webCloudResponse.getResult(), uid, channel_number, flags);
            }
        } else {
            Log.i("[UCFCloudManager] SetDeviceInstallationName failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onSetChannelFlagsResult(webCloudResponse.getResult(), "", -1, -1);
        }
    }

    private void parseGetChannelFlags() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] GetChannelFlags succeeded!");
            status = EStatus.IDLE;

            JSONObject json = WebCloudClient.createJSONObject(webCloudResponse.getData());
            JSONObject data = (JSONObject) json.get("data");
            // If there is no "data" object, the method returns after setting IDLE, with no
            // callback.
            if (data == null) return;

            Log.i("[UCFCloudManager] channel flags are ",data.get("flags"));

            if (cloudManagerListener != null)
            {
                String uid = "";
                int channel_number = -1;
                int flags = -1;

                if (data.containsKey("uid"))
                    uid = (String) data.get("uid");

                if (data.containsKey("channel_number"))
                    channel_number = Integer.valueOf(((String)data.get("channel_number")).toUpperCase());

                if (data.containsKey("flags"))
                    flags = ((Long) data.get("flags")).intValue();

                cloudManagerListener.onGetChannelFlagsResult(webCloudResponse.getResult(), uid, channel_number, flags);
            }
        } else {
            Log.i("[UCFCloudManager] GetChannelFlags failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onGetChannelFlagsResult(webCloudResponse.getResult(), "", -1, -1);
        }
    }

    private void parseSetDeviceInstallationNameResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] SetDeviceInstallationName succeeded!");
            status = EStatus.IDLE;

            if (cloudManagerListener != null)
                cloudManagerListener.onSetDeviceInstallationNameResult(webCloudResponse.getResult());
        } else {
            Log.i("[UCFCloudManager] SetDeviceInstallationName failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onSetDeviceInstallationNameResult(webCloudResponse.getResult());
        }
    }

    /**
     * The outcome comes from the lastDeviceFwVersionsRetrieved flag, not from webCloudResponse.
     * The listener gets 0 on success and the fixed code 1019 otherwise.
     */
    private void parseGetLastDeviceFwVersionResponse() {
        if (lastDeviceFwVersionsRetrieved) {
            Log.i("[UCFCloudManager] GetLastDeviceFwVersion succeeded!");
            status = EStatus.IDLE;

            if (cloudManagerListener != null)
                cloudManagerListener.onGetLastDeviceFwVersion(0);


        } else {
            Log.i("[UCFCloudManager] GetLastDeviceFwVersion failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onGetLastDeviceFwVersion(1019);
        }
    }

    private void parseSetNewServiceResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] SetNewService succeeded!");
            status = EStatus.IDLE;

            if (cloudManagerListener != null)
                cloudManagerListener.onActivateServiceResult(webCloudResponse.getResult());
        } else {
            Log.i("[UCFCloudManager] SetNewService failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onActivateServiceResult(webCloudResponse.getResult());
        }
    }

    /**
     * serviceId and serviceName must already hold the values of the rename request. The local
     * service is renamed only on success and only if the manager still knows that id.
     */
    private void parseSetServiceNameResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] SetServiceName succeeded!");
            UCFService service = UCFServiceManager.getInstance().getServiceById(serviceId);
            if (service != null)
                service.setName(serviceName);
        } else
            Log.i("[UCFCloudManager] SetServiceName failed.");

        status = EStatus.IDLE;
        if (cloudManagerListener != null)
            cloudManagerListener.onSetServiceNameResult(webCloudResponse.getResult());
    }

    /**
     * currentUser must be set before this runs. The current user's entry is left out, so a service
     * shared with nobody else gives an empty list. A failed request gives null.
     */
    private void parseGetServiceSharingUsersResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] GetServiceSharingUsers succeeded!");
			List<UCFCloudUser> cloudUsers = new ArrayList<>();
            JSONObject data = WebCloudClient.createJSONObject(webCloudResponse.getData());
            // A missing "data" array throws NullPointerException on size().
            JSONArray usersJson = (JSONArray) data.get("data");
            for (int i = 0; i < usersJson.size(); i++) {
                JSONObject userJson = (JSONObject) usersJson.get(i);
                String userid = (String) userJson.get("userid");
                //Adds all users except current one.
                if(!currentUser.getId().equals(userid)) {
                    String name = (String) userJson.get("name");
                    String surname = (String) userJson.get("surname");
                    String email = (String) userJson.get("email");

                    UCFCloudUser cloudUser = new UCFCloudUser();
                    cloudUser.setId(userid);
                    cloudUser.setName(name);
                    cloudUser.setSurname(surname);
                    cloudUser.setEmail(email);

                    cloudUsers.add(cloudUser);
                }
            }

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onGetServiceSharingUsersResult(webCloudResponse.getResult(), cloudUsers);
        } else {
            Log.i("[UCFCloudManager] GetServiceSharingUsers failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onGetServiceSharingUsersResult(webCloudResponse.getResult(), null);
        }
    }

    private void parseRemovePersonalServiceResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] RemovePersonalService succeeded!");
            status = EStatus.IDLE;

            if (cloudManagerListener != null)
                cloudManagerListener.onRemovePersonalServiceResult(webCloudResponse.getResult());
        } else {
            Log.i("[UCFCloudManager] RemovePersonalService failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onRemovePersonalServiceResult(webCloudResponse.getResult());
        }
    }

    private void parseRemoveServiceSharingResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] RemoveServiceSharing succeeded!");
            status = EStatus.IDLE;

            if (cloudManagerListener != null)
                cloudManagerListener.onRemoveServiceSharingResult(webCloudResponse.getResult());
        } else {
            Log.i("[UCFCloudManager] RemoveServiceSharing failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onRemoveServiceSharingResult(webCloudResponse.getResult());
        }
    }

    /**
     * The token is read from data.sharing_token. On failure the listener gets a null token.
     */
    private void parseGetServiceSharingTokenResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] GetServiceSharingToken succeeded!");

            JSONObject data = WebCloudClient.createJSONObject(webCloudResponse.getData());
            data = (JSONObject) data.get("data");
            String serviceSharingToken = (String) data.get("sharing_token");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onGetServiceSharingTokenResult(webCloudResponse.getResult(), serviceSharingToken);
        } else {
            Log.i("[UCFCloudManager] GetServiceSharingToken failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onGetServiceSharingTokenResult(webCloudResponse.getResult(), null);
        }
    }

    private void parseReplaceDeviceResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] ReplaceDevice succeeded!");
            status = EStatus.IDLE;

            if (cloudManagerListener != null)
                cloudManagerListener.onReplaceDeviceResult(webCloudResponse.getResult());
        } else {
            Log.i("[UCFCloudManager] ReplaceDevice failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onReplaceDeviceResult(webCloudResponse.getResult());
        }
    }

    /**
     * On success, records the new deviceID and the channel list [0, n, -n]. For example,
     * channelNumber 3 gives [0, 3, -3]. Inside the create flow the next step is started; otherwise
     * the result is reported directly.
     */
    private void parseAddDeviceToUCResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] AddDeviceToUC succeeded!");

            JSONObject json = WebCloudClient.createJSONObject(webCloudResponse.getData());
            JSONObject deviceJson = (JSONObject) json.get("data");
            // device_id arrives as a string. A non-numeric value throws NumberFormatException.
            deviceID = Integer.parseInt((String) deviceJson.get("device_id"));
            channelNumbers = Arrays.asList(0, channelNumber, -channelNumber);
            // IDLE is set before the chained request below, so that request starts from the same
            // state as one issued by a caller.
            status = EStatus.IDLE;
            if (createAndActivateServiceStatus == ECreateAndActivateServiceStatus.ADD_DEVICE_TO_UC)
            {
                UCFDevice device = UCFDevice.convertToDevice(deviceType);
                // If convertToDevice returns null, the device is treated as not _2Voice and goes
                // through the channel step.
                if (device != null && device.getCloudType() == UCFDevice.CloudType._2Voice)
                {
                    createAndActivateServiceStatus = ECreateAndActivateServiceStatus.SET_MASTER_SHARING;
                    setMasterSharing();
                }
                else
                {
                    createAndActivateServiceStatus = ECreateAndActivateServiceStatus.ADD_CHANNELS_TO_DEVICE;
                    addChannelsToDevice();
                }
            }
            else
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onAddDeviceToUCResult(webCloudResponse.getResult(), deviceID);
            }
        } else {
            Log.i("[UCFCloudManager] AddDeviceToUC failed.");

            status = EStatus.IDLE;
            // A failure during the create flow ends the whole flow, reported through the
            // create-and-activate callback. Outside the flow the listener gets deviceID -1.
            if (createAndActivateServiceStatus == ECreateAndActivateServiceStatus.ADD_DEVICE_TO_UC)
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onCreateAndActivateServiceResult(webCloudResponse.getResult());
            }
            else
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onAddDeviceToUCResult(webCloudResponse.getResult(), -1);
            }
            // Clearing the flow state means a later standalone AddDeviceToUC is not mistaken for a
            // step of the create flow.
            createAndActivateServiceStatus = ECreateAndActivateServiceStatus.NONE;
        }
    }

    /**
     * Builds a map from channel number to channel id. If a channel number repeats, the last id
     * wins.
     */
    private void parseAddChannelsToDeviceResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] AddChannelsToDevice succeeded!");

            Map<Integer, String> channelIdsByChannelNumbers = new HashMap<>();

            JSONObject json = WebCloudClient.createJSONObject(webCloudResponse.getData());
            JSONArray channelsJson = (JSONArray) json.get("data");
            for (int i = 0; i < channelsJson.size(); i++) {
                JSONObject channelJson = (JSONObject) channelsJson.get(i);
                // This local value shadows the channelNumber field. Here channel_number is a JSON
                // number (Long), unlike the string sent in channel-flag responses.
                int channelNumber = ((Long) channelJson.get("channel_number")).intValue();
                String channel_id = (String) channelJson.get("channel_id");
                channelIdsByChannelNumbers.put(channelNumber, channel_id);

            }

            status = EStatus.IDLE;
            // In the create flow the channel map is not passed on; the flow moves straight to
            // master sharing.
            if (createAndActivateServiceStatus == ECreateAndActivateServiceStatus.ADD_CHANNELS_TO_DEVICE)
            {
                createAndActivateServiceStatus = ECreateAndActivateServiceStatus.SET_MASTER_SHARING;
                setMasterSharing();
            }
            else
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onAddChannelsToDeviceResult(webCloudResponse.getResult(), channelIdsByChannelNumbers);
            }
        } else {
            Log.i("[UCFCloudManager] AddChannelsToDevice failed.");

            status = EStatus.IDLE;
            if (createAndActivateServiceStatus == ECreateAndActivateServiceStatus.ADD_CHANNELS_TO_DEVICE)
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onCreateAndActivateServiceResult(webCloudResponse.getResult());
            }
            else
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onAddChannelsToDeviceResult(webCloudResponse.getResult(), null);
            }
            createAndActivateServiceStatus = ECreateAndActivateServiceStatus.NONE;
        }
    }

    /**
     * Last step of the create flow. The flow state returns to NONE on success and on failure.
     */
    private void parseSetMasterSharingResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] SetMasterSharing succeeded!");
            status = EStatus.IDLE;
            if (createAndActivateServiceStatus == ECreateAndActivateServiceStatus.SET_MASTER_SHARING)
            {
                // Notifications for unreachable devices are turned off only when this succeeds as
                // part of the create flow, and before the listener hears of it.
                UCFAppService.getInstance().setUnreachableDevicesNotificationEnabled(false);

                if (cloudManagerListener != null)
                    cloudManagerListener.onCreateAndActivateServiceResult(webCloudResponse.getResult());
            }
            else
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onSetMasterSharingResult(webCloudResponse.getResult());
            }
            createAndActivateServiceStatus = ECreateAndActivateServiceStatus.NONE;
        } else {
            Log.i("[UCFCloudManager] SetMasterSharing failed.");
            status = EStatus.IDLE;
            if (createAndActivateServiceStatus == ECreateAndActivateServiceStatus.SET_MASTER_SHARING)
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onCreateAndActivateServiceResult(webCloudResponse.getResult());
            }
            else
            {
                if (cloudManagerListener != null)
                    cloudManagerListener.onSetMasterSharingResult(webCloudResponse.getResult());
            }
            createAndActivateServiceStatus = ECreateAndActivateServiceStatus.NONE;
        }
    }

    /**
     * Only the first account in "data" is used, and its SIP server comes from UCFCustoms. A result
     * of 0 can still come with null credentials if "data" is missing or empty.
     */
    private void parseGetSipAccountFromChannelResponse() {
        if (webCloudResponse.getResult() == 0) {
            Log.i("[UCFCloudManager] GetSipAccountFromChannel succeeded!");

            UCFSipCredentials credentialsCfw = null;
            JSONObject json = WebCloudClient.createJSONObject(webCloudResponse.getData());
            JSONArray credentialsJson = (JSONArray) json.get("data");
            if (credentialsJson != null && !credentialsJson.isEmpty()) {
                JSONObject account = (JSONObject) credentialsJson.get(0);
                // An account without a "sipCredentials" object throws NullPointerException here.
                String sipUsername = (String) ((JSONObject) account.get("sipCredentials")).get("username");
                String sipPassword = (String) ((JSONObject) account.get("sipCredentials")).get("password");
                credentialsCfw = new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), sipUsername, sipPassword);
            }
            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onGetSipAccountFromChannelResult(webCloudResponse.getResult(), credentialsCfw);
        } else {
            Log.i("[UCFCloudManager] GetSipAccountFromChannel failed.");

            status = EStatus.IDLE;
            if (cloudManagerListener != null)
                cloudManagerListener.onGetSipAccountFromChannelResult(webCloudResponse.getResult(), null);
        }
    }
}
