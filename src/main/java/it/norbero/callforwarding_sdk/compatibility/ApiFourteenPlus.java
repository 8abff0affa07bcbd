/*
 * Exposes the AudioManager SCO audio-state-updated broadcast action from a class marked for API
 * 14.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.annotation.TargetApi;

@TargetApi(14)
class ApiFourteenPlus {

	static String getScoAudioStateUpdatedAction() {
		return android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
	}
}
