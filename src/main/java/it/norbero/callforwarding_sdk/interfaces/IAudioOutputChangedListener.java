/*
 * Callback reporting which of four audio outputs is now in use.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface IAudioOutputChangedListener {

	enum EAudioOutput {
		EarSpeaker,
		Headset,
		Bluetooth,
		Speaker
	}

	void onAudioOutputChanged(EAudioOutput audioOutput);

}
