/*
 * Optional callbacks for events carried by SIP messages: raw messages, missed calls, alarms, call
 * request results, the service contacts available to a device, and missed-call images sent as
 * base64 with a timestamp. Each method has an empty default body, so implementers override only
 * what they use.
 */
package it.norbero.callforwarding_sdk.interfaces;

import it.norbero.callforwarding_sdk.models.UCFServiceContact;

import java.util.List;

public interface ISipMessageReceivedListener {

	default void onSipMessageReceived() {}

	default void onSipMessageReceived(String sipMessage) {}

	default void onMissedCallsReceived() {}

	default void onAlarmsReceived() {}

	default void onCallRequestResult(boolean accepted) {}

	default void onAvailableServiceContactsReceived(String deviceId, List<UCFServiceContact> availableContacts){}

	default void onMissedCallImageReceived(String image_id,
										   Long dateTimeStamp,
										   String image_base64){

	}

}
