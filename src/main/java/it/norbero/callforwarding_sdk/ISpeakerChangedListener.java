/*
 * Listener callback told whether the speaker is now active (true) or not.
 */
package it.norbero.callforwarding_sdk;

public interface ISpeakerChangedListener extends IListenerBase {
	public void speakerChanged(boolean speakerActive);
}
