/*
 * Call lifecycle listener whose callbacks all default to empty bodies, so implementers override
 * only the events they need.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface ICallChangedListener extends IListenerBase {

	default void onIncomingCall(){}

	default void onCallRequested(){}

	default void onCallRequestAccepted(){}

	default void onCallStreamsRunning(){}

	default void onCallTerminated(){}

}
