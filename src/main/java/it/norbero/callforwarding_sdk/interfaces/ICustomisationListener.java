/*
 * Reports the outcome of a customisation request: success, or a specific error value.
 */
package it.norbero.callforwarding_sdk.interfaces;

import it.norbero.callforwarding_sdk.ECustomizationError;

public interface ICustomisationListener {

	void onSucceeded();
	void onError(ECustomizationError error);

}
