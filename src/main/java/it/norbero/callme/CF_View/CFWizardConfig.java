/*
 * Main configuration menu that leads to the device wizard, the account wizard, app settings, alarm
 * history and an advanced origin screen. It listens for registration-status changes from onCreate
 * until onDestroy. The status sets the shared Home.isRegistrationOk flag and colours the device
 * and settings buttons, which only open while that flag is true. Child screens are started for a
 * result, and a positive result closes this menu too, passing RESULT_OK up. onCreate also restores
 * the stored origin keyword.
 */
package it.norbero.callme.CF_View;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.UCFAlarmManager;
import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.xmlrpc.UCFAccountManager;
import it.norbero.callme.Home;
import it.norbero.callme.R;
import it.norbero.callme.Wizard;

public class CFWizardConfig extends UCFBaseActivity implements View.OnClickListener, View.OnLongClickListener, IRegistrationChangedListener, View.OnTouchListener{
	
	public static final String CF_ACTIVTY_PREFIX = "it.norbero.callme.CF_View.CFWizardStep";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard);

        // The current status is applied before the listener is added, so the buttons reflect the
        // state before any change arrives.
        updateRegistrationStatus(UCFManager.getInstance().getRegistrationStatus());
        UCFManager.getInstance().addListener(this);
		
		findViewById(R.id.device).setOnClickListener(this);
		findViewById(R.id.create_set_account).setOnClickListener(this);
		findViewById(R.id.app_settings).setOnClickListener(this);
		findViewById(R.id.app_settings).setOnTouchListener(this);
		findViewById(R.id.logout).setOnClickListener(this);

        //Check origin mode
        String originMode = PreferenceManager.getDefaultSharedPreferences(this).getString("origin_keyword", "CM");
        // Uses the stored keyword, or "CM" when CFAdvancedConfig never saved one or has removed
        // it.
        UCFAccountManager.setOrigin(originMode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Login is retried on every return to this screen. The alarm history entry is shown and
        // made clickable only while at least one alarm exists.
        UCFManager.loginNow();

        View history = findViewById(R.id.alarm_history);

        if (UCFAlarmManager.getInstance(this).getAlarmCount() > 0) {
            history.setVisibility(View.VISIBLE);
            history.setOnClickListener(this);
        } else {
            history.setVisibility(View.GONE);
        }
    }

    private void updateRegistrationStatus(final ERegistrationStatus status) {
        // A null status returns early and touches neither the flag nor the colours. Any status not
        // listed leaves the flag as it was but still recolours the buttons.
        if (status == null) return;

        switch (status) {
            case None:
            case Failed:
                Home.isRegistrationOk = false;
                break;
            case Ok:
                Home.isRegistrationOk = true;
                break;
        }

        colorButton((TextView) findViewById(R.id.device), Home.isRegistrationOk);
        colorButton((TextView) findViewById(R.id.app_settings), Home.isRegistrationOk);
    }

    private void colorButton(TextView button, boolean color) {
        button.setTextColor(getResources().getColor(color ? R.color.green : R.color.gray));
        button.setBackgroundResource(color ? R.drawable.green_border : R.drawable.gray_border);
    }

	@Override
	public void onClick(View v) {
        Intent intent = new Intent();

		switch(v.getId()) {
		case R.id.device:
			if (Home.isRegistrationOk)
                intent.setClass(this, CFWizardStep1.class);
            else return;
            break;
		case R.id.create_set_account:
            intent.setClass(this, Wizard.class);
            break;
		case R.id.app_settings:
            if (!Home.isRegistrationOk) return;

            // Devices below Lollipop get CFAppConfig19 with platform switches; later ones get
            // CFAppConfig with SwitchCompat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                intent.setClass(this, CFAppConfig19.class);
            else
                intent.setClass(this, CFAppConfig.class);
            break;
        case R.id.alarm_history:
            intent.setClass(getApplicationContext(), CFAlarmHistory.class);
            break;
        case R.id.logout:
            // Logout sets the shared Home.isExiting flag and closes this screen without starting
            // anything, which is why it returns before startActivityForResult.
            Home.isExiting = true;
            finish();
            return;
		}

        startActivityForResult(intent, 668);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Either positive result from a child becomes RESULT_OK for this screen's caller, so a
		// finished step chain unwinds through here.
		if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) {
			this.setResult(RESULT_OK);
			finish();
		}
	}

    @Override
    public void registrationChanged(final ERegistrationStatus registrationStatus) {
        // new Handler() binds to the looper of the thread calling registrationChanged, so the
        // update runs later as a message on that thread rather than inside the callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateRegistrationStatus(registrationStatus);
            }
        });
    }

    @Override
    public boolean onLongClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, CFAdvancedConfig.class);
        startActivity(intent);

        return false;
    }

    private Handler timer = new Handler();

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Move events are ignored, so a finger that drifts slightly does not cancel the pending
        // hold.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }

        // Holding app_settings for 3000 ms opens CFAdvancedConfig; an up, cancel or any other
        // non-move event removes the pending runnable first. Returning false leaves the touch
        // unconsumed, so normal click handling still runs.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            timer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(CFWizardConfig.this, CFAdvancedConfig.class);
                    startActivity(intent);
                }
            }, 3000);
        } else {
            timer.removeCallbacksAndMessages(null);
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending hold timer, so the advanced screen cannot open after the user has left
        // this one.
        timer.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        UCFManager.getInstance().removeListener(this);
        super.onDestroy();
    }
}
