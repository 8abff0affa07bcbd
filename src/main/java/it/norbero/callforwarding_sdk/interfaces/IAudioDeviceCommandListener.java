/*
 * Callback contract that delivers one of three call commands: accept, reject or terminate.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface IAudioDeviceCommandListener {

	enum EAudioDeviceCommand {
		ACCEPT_CALL,
		REJECT_CALL,
		TERMINATE_CALL
	}

	void onAudioDeviceCommandChanged(EAudioDeviceCommand audioDeviceCommand);

}
