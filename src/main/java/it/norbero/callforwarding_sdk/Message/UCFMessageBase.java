/*
 * Converts the messages exchanged with the device to and from JSON, and times how long each
 * request waits for its answer. createGSONObject builds a Gson that picks the concrete class from
 * the "type" property and writes only @Expose fields; the same labels are registered for the base,
 * request and response hierarchies. fromJson and toJson build a fresh Gson on each call. Every
 * constructor stamps an id from the shared nextId counter and sets version 2. A message built with
 * a positive responseTimeout and a listener reports TIMEOUT through onResult unless
 * stopWaitResponseTimer runs before the delay ends.
 */
package it.norbero.callforwarding_sdk.Message;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneChatMessage;

/**
 * base class for messages. Actually it's used to register with GSON all the TYPE and the related classes against
 * a deserialization string from json comming from the other end of the connection
 */
public class UCFMessageBase implements Serializable {

    /**
     * listener used by the UOs to catch the result of the action requested to the device
     */
    public interface UCFMessageBaseListener{

        /**
         * alias type used to report the result of the operation tracked by a UCFMessageBaseListener
         */
        enum ResultType {
            /**
             * Listener-side outcome kinds, separate from the numbered ResultType enum declared
             * further down in this class.
             */
            OK,
            UNMANAGED,
            ERROR,
            /**
             * Raised by the wait-response timer task in this class, always with an empty Bundle.
             */
            TIMEOUT
        }

        /**
         * called when the state of the chat message carrying a Message changes
         * @param message {@link UCFMessageBase} object that is called back
         */
        void onLinphoneChatMessageStateChanged(UCFMessageBase message, LinphoneChatMessage.State state);

        /**
         * called when the uo is expecting to receive a result
         * @param message  {@link UCFMessageBase} object that is called back
         * @param result {@link ResultType} report about the operation result
         */
        void onResult(UCFMessageBase message, ResultType result, Bundle other);
        /**
         * called when a response to a Message is received
         * @param message {@link UCFMessageBase} object that is called back
         */
        void onReceivedResponse(UCFMessageBase message, String channelNumber, String username, String domain, Date timestamp);

    }

    /**
     * Codes are stored explicitly and returned by getValue, so they do not depend on declaration
     * order; here each code equals its position, e.g. UCFW_BUSY is 4.
     */
    enum ResultType{
        UCFW_SUCCESS(0),
        UCFW_UNAUTHORIZED(1),
        UCFW_INVALID_CHANNEL(2),
        UCFW_INVALID_TIMESTAMP(3),
        UCFW_BUSY(4),
        UCFW_UNREACHABLE(5),
        UCFW_NO_SUCH_CALL(6),
        YOKIS_UNKNOWN_BUTTON(7),
        YOKIS_BUTTON_DISABLED(8),
        YOKIS_REMOTE_LOCKED(9),
        UCFW_ERROR(10),
        UCFW_UNSUPPORTED_COMMAND(11),
        UCFW_UNKNOWN_TOPOLOGICAL_CODE(12),
        UCFW_DEVICE_NOT_FOUND(13),
        UCFW_CALL_TIMED_OUT(14),
        UCFW_CALL_REFUSED(15),
        UCFW_INVALID_PARAMETERS(16);

        private final int value;

        ResultType(int i){
            value = i;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     *
     * @return a GSON instance with ready to serialize/deserialize all UCFMessages classes
     */
    public static Gson createGSONObject() {
        // Registering a subtype under its "type" label lets fromJson return the concrete class.
        // Entries that use a class's TYPE constant share the same string that class passes to its
        // constructor. Each label here also appears in exactly one of the request or response
        // factories below.
        RuntimeTypeAdapterFactory<UCFMessageBase> ruleAdapterFactory =
                RuntimeTypeAdapterFactory.of(UCFMessageBase.class, "type")
                        .registerSubtype(UCFMessageLeaveMaintenanceModeRequest.class, "leave_maintenance_mode_req")
                        .registerSubtype(UCFMessageLeaveMaintenanceModeResponse.class, "leave_maintenance_mode_resp")
                        .registerSubtype(UCFMessageIntroductionRequest.class, "introduction_req")
                        .registerSubtype(UCFMessageIntroductionResponse.class, "introduction_resp")
                        .registerSubtype(UCFMessageGetMissedCallsRequest.class, "get_missed_calls_req")
                        .registerSubtype(UCFMessageGetMissedCallsResponse.class, "get_missed_calls_resp")
                        .registerSubtype(UCFMessageGetMissedCallImageRequest.class, "get_missed_call_image_req")
                        .registerSubtype(UCFMessageGetMissedCallImageResponse.class, "get_missed_call_image_resp")
                        .registerSubtype(UCFMessageGetAlarmsRequest.class, UCFMessageGetAlarmsRequest.TYPE)
                        .registerSubtype(UCFMessageGetAlarmsResponse.class, UCFMessageGetAlarmsResponse.TYPE)
                        .registerSubtype(UCFMessageOldAlarmsResponse.class, "old_alarms")
                        .registerSubtype(UCFMessageGetFwUpgradeStatusRequest.class, "get_fw_upgrade_status_req")
                        .registerSubtype(UCFMessageGetFwUpgradeStatusResponse.class, "get_fw_upgrade_status_resp")
                        .registerSubtype(UCFMessageStartDownloadRequest.class, "start_download_req")
                        .registerSubtype(UCFMessageStartDownloadResponse.class, "start_download_resp")
                        .registerSubtype(UCFMessageFwUpgradeCommandRequest.class, UCFMessageFwUpgradeCommandRequest.TYPE)
                        .registerSubtype(UCFMessageFwUpgradeCommandResponse.class, UCFMessageFwUpgradeCommandResponse.TYPE)
                        .registerSubtype(UCFMessageGetAvailableDevicesRequest.class, UCFMessageGetAvailableDevicesRequest.TYPE)
                        .registerSubtype(UCFMessageGetAvailableDevicesResponse.class, "get_available_devices_resp")
                        .registerSubtype(UCFMessageCallDeviceRequest.class, UCFMessageCallDeviceRequest.TYPE)
                        .registerSubtype(UCFMessageCallDeviceResponse.class, UCFMessageCallDeviceResponse.TYPE)
                        .registerSubtype(UCFMessageGetGatewaySipAddressRequest.class, "get_gateway_sip_address_req")
                        .registerSubtype(UCFMessageGetGatewaySipAddressResponse.class, "get_gateway_sip_address_resp")
                        .registerSubtype(UCFMessageServiceVerificationRequest.class, "service_verification_req")
                        .registerSubtype(UCFMessageServiceVerificationResponse.class, "service_verification_resp")
                        .registerSubtype(UCFMessageCancelCallRequest.class, UCFMessageCancelCallRequest.TYPE)
                        .registerSubtype(UCFMessageCancelCallResponse.class, UCFMessageCancelCallResponse.TYPE)
                        .registerSubtype(UCFMessageCallMeServiceStateResponse.class, UCFMessageCallMeServiceStateResponse.TYPE);

        // The narrower factories let reads and writes declared as UCFMessageRequest or
        // UCFMessageResponse also dispatch on "type"; each repeats exactly the request or response
        // entries of the list above.
        RuntimeTypeAdapterFactory<UCFMessageRequest> requestAdapterFactory =
                RuntimeTypeAdapterFactory.of(UCFMessageRequest.class, "type")
                        .registerSubtype(UCFMessageLeaveMaintenanceModeRequest.class, "leave_maintenance_mode_req")
                        .registerSubtype(UCFMessageIntroductionRequest.class, "introduction_req")
                        .registerSubtype(UCFMessageGetMissedCallsRequest.class, "get_missed_calls_req")
                        .registerSubtype(UCFMessageGetMissedCallImageRequest.class, "get_missed_call_image_req")
                        .registerSubtype(UCFMessageGetAlarmsRequest.class, UCFMessageGetAlarmsRequest.TYPE)
                        .registerSubtype(UCFMessageGetFwUpgradeStatusRequest.class, "get_fw_upgrade_status_req")
                        .registerSubtype(UCFMessageStartDownloadRequest.class, "start_download_req")
                        .registerSubtype(UCFMessageFwUpgradeCommandRequest.class, UCFMessageFwUpgradeCommandRequest.TYPE)
                        .registerSubtype(UCFMessageGetAvailableDevicesRequest.class, UCFMessageGetAvailableDevicesRequest.TYPE)
                        .registerSubtype(UCFMessageCallDeviceRequest.class, UCFMessageCallDeviceRequest.TYPE)
                        .registerSubtype(UCFMessageGetGatewaySipAddressRequest.class, "get_gateway_sip_address_req")
                        .registerSubtype(UCFMessageServiceVerificationRequest.class, "service_verification_req")
                        .registerSubtype(UCFMessageCancelCallRequest.class, UCFMessageCancelCallRequest.TYPE);

        RuntimeTypeAdapterFactory<UCFMessageResponse> responseAdapterFactory =
                RuntimeTypeAdapterFactory.of(UCFMessageResponse.class, "type")
                        .registerSubtype(UCFMessageLeaveMaintenanceModeResponse.class, "leave_maintenance_mode_resp")
                        .registerSubtype(UCFMessageIntroductionResponse.class, "introduction_resp")
                        .registerSubtype(UCFMessageGetMissedCallsResponse.class, "get_missed_calls_resp")
                        .registerSubtype(UCFMessageGetMissedCallImageResponse.class, "get_missed_call_image_resp")
                        .registerSubtype(UCFMessageGetAlarmsResponse.class, UCFMessageGetAlarmsResponse.TYPE)
                        .registerSubtype(UCFMessageOldAlarmsResponse.class, "old_alarms")
                        .registerSubtype(UCFMessageGetFwUpgradeStatusResponse.class, "get_fw_upgrade_status_resp")
                        .registerSubtype(UCFMessageStartDownloadResponse.class, "start_download_resp")
                        .registerSubtype(UCFMessageFwUpgradeCommandResponse.class, UCFMessageFwUpgradeCommandResponse.TYPE)
                        .registerSubtype(UCFMessageGetAvailableDevicesResponse.class, "get_available_devices_resp")
                        .registerSubtype(UCFMessageCallDeviceResponse.class, UCFMessageCallDeviceResponse.TYPE)
                        .registerSubtype(UCFMessageGetGatewaySipAddressResponse.class, "get_gateway_sip_address_resp")
                        .registerSubtype(UCFMessageServiceVerificationResponse.class, "service_verification_resp")
                        .registerSubtype(UCFMessageCancelCallResponse.class, UCFMessageCancelCallResponse.TYPE)
                        .registerSubtype(UCFMessageCallMeServiceStateResponse.class, UCFMessageCallMeServiceStateResponse.TYPE);


        // Only @Expose fields reach the JSON, so type, version, id and the subclass payload fields
        // are sent, while serviceId, responseTimeout, channelSipUsername, listener and the timer
        // are left out.
        Gson gson =  new GsonBuilder()
                .registerTypeAdapterFactory(ruleAdapterFactory)
                .registerTypeAdapterFactory(requestAdapterFactory)
                .registerTypeAdapterFactory(responseAdapterFactory)
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        return gson;
    }

    /**
     * The discriminator the factories read; each constructor sets it to the subclass's label.
     */
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("version")
    private int version;
    /**
     * Based on epoch milliseconds, so it needs a long; values from nextId never repeat within the
     * process.
     */
    @Expose
    @SerializedName("id")
    private long id;
    private String serviceId;
    /**
     * Delay in milliseconds for Timer.schedule; 0, the default, or any negative value means
     * startWaitResponseTimer arms nothing.
     */
    private long responseTimeout=0;
    private String channelSipUsername;
    private UCFMessageBaseListener listener;
    private Timer waitResponseTimer;
    /**
     * Shared by all messages and changed only inside the synchronized nextId, so the ids it issues
     * stay strictly increasing across threads.
     */
    private static long lastId;

    /**
     * version defaults to 2 unless overwritten by setVersion or by incoming JSON.
     */
    public UCFMessageBase(String type){
        this.type = type;
        this.id = nextId();
        this.version=2;
    }

    /**
     * Epoch milliseconds, but past the last id given, so that requests built in the same
     * millisecond still get their own id (their replies are matched by it).
     */
    private static synchronized long nextId(){
        // Example: with lastId 1000 and the clock at 1000, two calls give 1001 and then 1002; when
        // the clock later reads 1005, lastId 1002 gives max(1003, 1005) = 1005.
        lastId = Math.max(lastId + 1, Calendar.getInstance().getTimeInMillis());
        return lastId;
    }

    public int getVersion(){
        return version;
    }

    public void setVersion(int version){
        this.version = version;
    }
    public long getId(){
        return id;
    }

    /**
     * Replaces the id from nextId without updating lastId, so uniqueness then rests on the value
     * passed in.
     */
    public void setId(long id){
        this.id = id;
    }

    public void setServiceId(String serviceId){
        this.serviceId = serviceId;
    }

    public String getServiceId(){
        return serviceId;
    }

    public String getType(){
        return type;
    }

    public void setType(String type){
        this.type=type;
    }

    /**
     * Null unless the constructor taking a listener was used.
     */
    public UCFMessageBaseListener getListener(){
        return listener;
    }

    public String getChannelSipUsername(){
        return channelSipUsername;
    }
    public void setChannelSipUsername(String channelSipUsername){
        this.channelSipUsername = channelSipUsername;
    }

    /**
     * Builds a new Gson per call and lets the "type" property choose the subclass; the result is
     * typed as the base class, so callers cast it or check getType.
     */
    public static UCFMessageBase fromJson(String json){
        Gson g = createGSONObject();
        UCFMessageBase message = g.fromJson(json, (Type) UCFMessageBase.class);
        return message;
    }

    /**
     * The only constructor here that stores a listener and a timeout; messages from the other
     * constructor have neither, so their timer never starts and no callback fires.
     */
    public UCFMessageBase(String type, long responseTimeout,UCFMessageBaseListener listener){
        this.type = type;
        this.listener = listener;
        this.responseTimeout = responseTimeout;
        this.id = nextId();
        this.version=2;
    }

    /**
     * Serializes the runtime subclass through the same factories, so the output carries that
     * class's "type" label and its exposed fields.
     */
    public String toJson(){
        Gson g = createGSONObject();
        return g.toJson(this);
    }

    /**
     * A fresh task is built on each start because a java.util.TimerTask cannot be scheduled twice.
     * run executes on the Timer's own background thread, reads listener at that moment and passes
     * this message back as dev.
     */
    private TimerTask createWaitResponseTimerTask(final UCFMessageBase dev){
        return new TimerTask() {
            @Override
            public void run() {
                if(listener!=null){
                    listener.onResult(dev,UCFMessageBaseListener.ResultType.TIMEOUT,new Bundle());
                }
            }
        };
    }

    public void startWaitResponseTimer(){
        // Cancelling first means a restart replaces the earlier countdown instead of leaving it
        // running to fire a second TIMEOUT.
        stopWaitResponseTimer();
        if(responseTimeout>0) {
            // A new Timer each time, since a cancelled java.util.Timer rejects further scheduling.
            waitResponseTimer = new Timer();
            waitResponseTimer.schedule(createWaitResponseTimerTask(this), responseTimeout);
        }
    }

    public void stopWaitResponseTimer(){
        if(waitResponseTimer!=null) {
            // Timer.cancel does not stop a task that is already running and has no further effect
            // when repeated, so stopping twice or after the timeout does nothing more. The field
            // keeps the cancelled Timer until the next start replaces it.
            waitResponseTimer.cancel();
            waitResponseTimer.purge();
        }
    }
}
