/*
 * Listener callback that is handed the new ERegistrationStatus when registration changes.
 */
package it.norbero.callforwarding_sdk;

import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

public interface IRegistrationChangedListener extends IListenerBase {
	
	public void registrationChanged(ERegistrationStatus status);

}
