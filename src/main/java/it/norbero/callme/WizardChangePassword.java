/*
 * Change-password form for the current identity, whose name is read once at creation and never
 * shown. A click first compares the new password with its confirmation and contacts the account
 * manager only when they match. On "OK" the user is logged in again with the new password, and a
 * confirmation dialog ends the activity with RESULT_FIRST_USER. Known error strings become error
 * dialogs, and unknown ones are only logged.
 */
package it.norbero.callme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.mediastream.Log;
import it.norbero.callforwarding_sdk.xmlrpc.IAccountManagerListener;
import it.norbero.callforwarding_sdk.xmlrpc.UCFAccountManager;

public class WizardChangePassword extends UCFBaseActivity implements View.OnClickListener,
		IAccountManagerListener {
	private EditText oldPassword;
	private EditText newPassword;
	private EditText confirmPassword;
	/**
	 * Read once in onCreate and used for both the change request and the login that follows.
	 */
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard_change_password);

		oldPassword = (EditText) findViewById(R.id.oldPassword);
		newPassword = (EditText) findViewById(R.id.newPassword);
		confirmPassword = (EditText) findViewById(R.id.confirmNewPassword);

		findViewById(R.id.changePassword).setOnClickListener(this);

		username = UCFCustoms.getInstance().getCurrentIdentityName();
	}

	@Override
	public void onClick(View v) {
		// Exact string comparison: "abc" against "abc " counts as a mismatch and shows the error
		// without contacting the manager.
		if (!newPassword.getText().toString().equals(confirmPassword.getText().toString()))
			displayError(R.string.wizard_norbero_change_password_error_new_confirmation_mismatch);
		else
			UCFAccountManager.getInstance(WizardChangePassword.this).changeAccountPassword(username, oldPassword
				.getText().toString(), newPassword.getText().toString(),
				WizardChangePassword.this);
	}

	@Override
	public void onResult(String result) {
		switch (result) {
		case "OK":
			// Logs in with the new password, read from the field at the moment the result arrives.
			UCFCustoms.getInstance().loginWithAccount(username, newPassword
					.getText().toString());
			displayMessage();
			break;
			
		case "ERROR_PASSWORD_DOESNT_MATCH":
			displayError(R.string.wizard_norbero_change_password_error_old_password_incorrect);
			break;

		case "ERROR_FILL_FIELDS":
			displayError(R.string.wizard_norbero_change_password_error_all_fields_mandatory);
			break;

		case "ERROR_PASSWORD_TOO_SHORT":
			displayError(R.string.wizard_error_password_too_short);
			break;

		case "ERROR_PASSWORD_RULES":
			displayError(R.string.wizard_norbero_change_password_error_new_password_not_allowed);
			break;

		default:
			Log.e("Unexpected result: " + result);
			break;
		}
	}

	private void displayError(final int error) {
		// A null listener means the dialog only dismisses, so the user can correct the fields.
		displayMessage(R.string.error, error, null);
	}

	private void displayMessage() {
		displayMessage(R.string.app_name, R.string.wizard_norbero_change_password_confirmation,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// RESULT_FIRST_USER makes Wizard close after this screen.
						setResult(Activity.RESULT_FIRST_USER);
						finish();
					}
				});
	}

	private void displayMessage(final int title, final int message,
			DialogInterface.OnClickListener clickListener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
    	       .setTitle(getString(title))    	
    	       .setPositiveButton(R.string.button_ok, clickListener);

        final AlertDialog dialog = builder.create();
        dialog.show();
	}
}
