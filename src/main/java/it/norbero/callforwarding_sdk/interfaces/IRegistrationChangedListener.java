/*
 * Reports registration status changes; only the plain callback is required, while the detailed
 * variant with reason text and details defaults to doing nothing.
 */
package it.norbero.callforwarding_sdk.interfaces;

import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

public interface IRegistrationChangedListener extends IListenerBase {

	void registrationChanged(ERegistrationStatus eRegistrationStatus);

	default void detailedRegistrationChanged(ERegistrationStatus registrationStatus, String reasonTxt,
											 String details){}

}
