/*
 * Reports how customisation ended: success, or an ECustomizationError value.
 */
package it.norbero.callforwarding_sdk;

public interface ICustomisationListener {
	
	public void onSucceeded();
	public void onError(ECustomizationError error);
}
