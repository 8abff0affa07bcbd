/*
 * Account setup menu whose three buttons open the login, registration or account-management
 * screens, all with the same request code. It listens to the SDK manager for registration changes
 * and copies whether registration is Ok into Home's static flag, once at creation and again on
 * each reported change. The account button is hidden when the auto-activation preference is true.
 * When a sub-screen returns RESULT_FIRST_USER, this menu returns the same result and closes, so a
 * finished chain of screens unwinds together.
 */
package it.norbero.callme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import it.norbero.callforwarding_sdk.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

/**
 * Wizard menu
 * 
 */
public class Wizard extends UCFBaseActivity implements View.OnClickListener, IRegistrationChangedListener {
    
    /**
     * Preference keys; of these, only the auto-activation key is read here.
     */
    public final static String ORIGIN_AUTOACTIVATION_PREF_KEY = "origin_aut";
    public final static String ORIGIN_KEYWORD_PREF_KEY = "origin_keyword";
    public final static String ORIGIN_NAME_PREF_KEY = "origin_name";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard);

		UCFManager.getInstance().addListener(this);
		// Reads the current status right away, so the flag is set before any change is reported.
		updateRegistrationStatus();
		
        findViewById(R.id.norberoLogin).setOnClickListener(this);
        findViewById(R.id.norberoRegister).setOnClickListener(this);
        findViewById(R.id.account).setOnClickListener(this);		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so a preference changed while another screen was in front takes
		// effect on return.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean autoActivate = prefs.getBoolean(ORIGIN_AUTOACTIVATION_PREF_KEY, false);
        findViewById(R.id.account).setVisibility(autoActivate ? View.GONE : View.VISIBLE);        
	}

    @Override
    public void onClick(View v) {
        final Intent next = new Intent();
        switch (v.getId()) {
            case R.id.norberoLogin:
                next.setClass(this, WizardNorberoLogin.class);
                break;
            case R.id.norberoRegister:
            	next.setClass(this, WizardNorberoRegister.class);
                break;
            case R.id.account:
            	next.setClass(this, WizardManageAccount.class);
                break;
            default:
                break;
        }
        
        // Every sub-screen uses request code 667; onActivityResult looks only at the result code.
        startActivityForResult(next, 667);            
    }

	private void updateRegistrationStatus() {
        final ERegistrationStatus status = UCFManager.getInstance().getRegistrationStatus();
        updateRegistrationStatus(status);
	}

	/**
	 * Ok sets the flag and Failed or None clear it; any other status leaves the flag as it was.
	 */
	private void updateRegistrationStatus(final ERegistrationStatus status) {
		switch (status) {
        case Ok:
            Home.isRegistrationOk = true;
            break;
        case Failed:
        case None:
        	Home.isRegistrationOk = false;
            break;
        default:
            break;
        };		
	}
	
	@Override
	protected void onDestroy() {
		UCFManager.getInstance().removeListener(this);
		super.onDestroy();
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The change screens set RESULT_FIRST_USER after a success; returning it again closes this
        // menu too and passes the signal up the chain.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }
    }	

	@Override
	public void registrationChanged(final ERegistrationStatus status) {
		// The Handler is bound to the looper of the thread calling registrationChanged, so the
		// flag update runs later as a posted task rather than inline.
		final Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	        	updateRegistrationStatus(status);
	        }
	    });
	}
}
