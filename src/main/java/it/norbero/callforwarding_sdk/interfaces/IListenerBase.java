package it.norbero.callforwarding_sdk.interfaces;

/**
 * Extended by the call, phone-call and registration listeners; declares no methods.
 */
public interface IListenerBase {

	//listener interface tag
}
