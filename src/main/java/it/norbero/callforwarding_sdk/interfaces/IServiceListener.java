/*
 * Optional notifications that contacts, missed calls or alarms were updated; every callback
 * defaults to empty.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface IServiceListener {

	default void onContactsUpdated() {}

	default void onMissedCallsUpdated() {}

	default void onAlarmsUpdated() {}

}
