package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.Intent;

import it.norbero.callforwarding_sdk.core.ECallStatus;

/**
 * Base class for Activities that, on resume, bring forward an ongoing
 * or ringing call.
 */
public abstract class UCFBaseActivity extends Activity {
	
	/**
	 * On resume this Activity opens the call Activity if a call is active,
	 * and the incoming call Activity if an incoming call is ringing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The two checks are independent, so both Activities may be started in one resume.
		if(UCFCallManager.getInstance().isCallActive()) {
			startActivity(new Intent(this, UCFCustoms.getCallActivityClass(this)));
		}
		// A ringing call only opens the incoming call Activity when it is incoming. Other ringing
		// states are ignored here.
		if(UCFCallManager.getInstance().isCallRinging() && 
				UCFCallManager.getInstance().getRingingCallStatus() == ECallStatus.IncomingReceived) {
			startActivity(new Intent(this, UCFCustoms.getIncomingCallActivityClass(this)));
		}
	}

}
