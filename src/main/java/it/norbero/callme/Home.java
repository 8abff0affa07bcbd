/*
 * Main screen that shows the SIP registration state and gives access to settings, info, and an
 * intercom call. It registers itself with UCFManager in onCreate and unregisters in onDestroy.
 * Each registrationChanged callback re-reads the current status and updates the status icons, the
 * call button, and a blocking progress dialog. onResume reopens the call screens if a call is in
 * progress. When the static isExiting flag is set, onResume runs the shutdown sequence instead.
 */
package it.norbero.callme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFService;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callme.CF_View.CFWizardConfig;

public class Home extends UCFBaseActivity implements View.OnClickListener, IRegistrationChangedListener {

	/**
	 * Result code that InCall sets when the user hangs up.
	 */
	public static final int RESULT_HIDE_HOME = 57;
	private static final int SETTINGS = 1;
	private static final int CALL = 1638;

	/**
	 * Set by updateRegistrationStatusIcon: true for Ok and IncomingDisabled, false for null,
	 * Failed and None. Progress leaves it unchanged.
	 */
	public static boolean isRegistrationOk = false;
	/**
	 * Checked in onResume and cleared there before the shutdown starts, so one request stops the
	 * service and logs out only once.
	 */
	public static boolean isExiting = false;
	private ImageView status,icon;
	private RelativeLayout call;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		findViewById(R.id.info).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);
		findViewById(R.id.status).setOnClickListener(this);
		
		call = (RelativeLayout) findViewById(R.id.call_switchboard);
		call.setOnClickListener(this);
		

		status = (ImageView) findViewById(R.id.registration_status);
		icon = (ImageView) findViewById(R.id.registration_icon);

		// Paired with removeListener in onDestroy. Without that call the manager would keep
		// calling back into a destroyed activity.
		UCFManager.getInstance().addListener(this);		
	}

	@Override
	protected void onResume() {
		super.onResume();

		TextView originLabel = (TextView) findViewById(R.id.origin_name);
		String originName = PreferenceManager.getDefaultSharedPreferences(this).getString("origin_name", null);
		if(originName != null){
			originLabel.setText(originName);
			originLabel.setVisibility(View.VISIBLE);
		}else
			originLabel.setVisibility(View.GONE);

		// Coming back to this screen during an active call forwards the user to the call UI again.
		if(UCFCallManager.getInstance().isCallActive())
			checkForIncomingCallAndDisplayActivity();
		
		if(isExiting){
			isExiting = false;
			stopService(new Intent(Intent.ACTION_MAIN).setClass(this, UCFService.class));
			UCFManager.logout();
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings:
			Intent i = new Intent().setClass(this, CFWizardConfig.class);
			startActivityForResult(i, SETTINGS);
			break;
		case R.id.info:
			startActivity(new Intent().setClass(this, About.class).setData(getIntent().getData()));
			break;
		case R.id.call_switchboard:
			// InCall opens only when callIntercom reports that it placed the call.
			if(UCFCallManager.getInstance().callIntercom())
				startActivity(new Intent().setClass(this, InCall.class));
			break;
		case R.id.status:
			// Forces a login attempt. The new state arrives later through registrationChanged.
			UCFManager.loginNow();
			break;
		}
	}

	/**
	 * Always reads the status from the manager. The argument that registrationChanged receives is
	 * not used.
	 */
	private void updateRegistrationStatusIcon() {
		updateRegistrationStatusIcon(UCFManager.getInstance().getRegistrationStatus());
	}

	private void updateRegistrationStatusIcon(ERegistrationStatus state) {
		// A null status is shown the same way as Failed and None: red dot, connection off, call
		// button hidden.
		if(state == null){
			if(pd != null) pd.dismiss();
			isRegistrationOk = false;
			status.setImageResource(R.drawable.status_red);
			icon.setImageResource(R.drawable.connection_off);
			call.setVisibility(View.GONE);
		}else {
			// Stops the orange blink left over from an earlier IncomingDisabled state before the
			// new state is drawn.
			status.clearAnimation();
			switch (state) {
			case Failed:
			case None:
				if(pd != null) pd.dismiss();
				isRegistrationOk = false;
				status.setImageResource(R.drawable.status_red);
				icon.setImageResource(R.drawable.connection_off);
				call.setVisibility(View.GONE);
				break;
			case IncomingDisabled:
				if(pd != null) pd.dismiss();
				isRegistrationOk = true;
				status.setImageResource(R.drawable.status_orange_blink);
				icon.setImageResource(R.drawable.connection_on);
		        // Alpha goes from 1 to 0 over 1000 ms and then reverses, forever, so the icon
		        // pulses once every 2 seconds.
		        Animation anim = new AlphaAnimation(1, 0);
		        anim.setDuration(1000);
		        anim.setInterpolator(new LinearInterpolator());
		        anim.setRepeatCount(Animation.INFINITE);
		        anim.setRepeatMode(Animation.REVERSE);

				call.setVisibility(View.VISIBLE);
				status.startAnimation(anim);
				break;
			case Ok:
				if(pd != null) pd.dismiss();
				isRegistrationOk = true;
				status.setImageResource(R.drawable.status_green);
				icon.setImageResource(R.drawable.connection_on);
				call.setVisibility(View.VISIBLE);
				status.clearAnimation();
				break;
			// One dialog is created lazily and reused. It is shown only if not already visible,
			// and it cannot be cancelled, so only a later non-Progress state dismisses it. If show
			// throws, the exception is logged and the status update continues.
			case Progress:
				if(pd == null)
					pd = new ProgressDialog(this);
				if(!pd.isShowing()){
					pd.setMessage(getString(R.string.cf_register_loading));
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					try {
					pd.show();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Does nothing when incoming calls are disabled. An active call opens InCall with request code
	 * CALL. Otherwise, a ringing call opens IncomingCall.
	 */
	private void checkForIncomingCallAndDisplayActivity() {
		if(!UCFCustoms.getInstance().isIncomingEnabled()) return;

		if(UCFCallManager.getInstance().isCallActive()){
			Intent i = new Intent().setClass(this, InCall.class).setData(getIntent().getData());
			startActivityForResult(i, CALL);
		}else if(UCFCallManager.getInstance().isCallRinging())
			startActivity(new Intent(this, IncomingCall.class));
	}

	@Override
	protected void onDestroy() {
		// The listener is removed before the activity is torn down, so no status callback reaches
		// views that are going away.
		UCFManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void registrationChanged(ERegistrationStatus status) {
		updateRegistrationStatusIcon();
	}
}
