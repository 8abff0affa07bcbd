/*
 * Listener for phone call events, each carrying the Context, the phone number and the start time;
 * the two callbacks for ended calls also carry the end time. It extends the tag interface, and all
 * six methods are abstract, so an implementer must handle every event.
 */
package it.norbero.callforwarding_sdk.interfaces;

import android.content.Context;

import java.util.Date;

public interface IPhoneCallChangedListener extends IListenerBase {

	void onPhoneIncomingCallReceived(Context context, String number, Date start);
	void onPhoneIncomingCallAnswered(Context context, String number, Date start);
	void onPhoneIncomingCallEnded(Context context, String number, Date start, Date end);
	void onPhoneOutgoingCallStarted(Context context, String number, Date start);
	void onPhoneOutgoingCallEnded(Context context, String number, Date start, Date end);
	void onPhoneMissedCall(Context context, String number, Date start);

}
