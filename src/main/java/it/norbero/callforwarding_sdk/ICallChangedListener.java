/*
 * Listener callback that is handed the ECallStatus a call changed to.
 */
package it.norbero.callforwarding_sdk;

import it.norbero.callforwarding_sdk.core.ECallStatus;

public interface ICallChangedListener extends IListenerBase {
	public void callChanged(ECallStatus status);
}
