/*
 * Change-email form with the username field prefilled from the current identity name. The button
 * sends username, password and new email to the account manager, and this activity receives the
 * answer. onResult maps each known result string to an error dialog, or on "OK" to a confirmation
 * whose button ends the activity with RESULT_FIRST_USER. Unknown strings are only logged.
 */
package it.norbero.callme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.mediastream.Log;
import it.norbero.callforwarding_sdk.xmlrpc.IAccountManagerListener;
import it.norbero.callforwarding_sdk.xmlrpc.UCFAccountManager;

public class WizardChangeEmail extends UCFBaseActivity implements View.OnClickListener,
		IAccountManagerListener {
	private EditText username;
	private EditText password;
	private EditText email;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard_change_email);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		email = (EditText) findViewById(R.id.newEmail);

		findViewById(R.id.changeEmail).setOnClickListener(this);

		// The username field is prefilled but stays editable, and its text is read again at click
		// time.
		String user = UCFCustoms.getInstance().getCurrentIdentityName();
		username.setText(user);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changeEmail:
			// Fields are sent exactly as typed, with no local checks; the manager's verdict
			// arrives in onResult.
			UCFAccountManager.getInstance(WizardChangeEmail.this).changeAccountEmail(username.getText().toString(),
					password.getText().toString(), email.getText().toString(),
					WizardChangeEmail.this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResult(String result) {
		switch (result) {
		case "ERROR_FILL_FIELDS":
			displayError(R.string.wizard_norbero_change_email_error_all_fields_mandatory);
			break;

		case "ERROR_INVALID_EMAIL":
			displayError(R.string.wizard_norbero_change_email_error_email_not_valid);
			break;

		case "OK":
			displayMessage();
			break;
			
		case "ERROR_PASSWORD_DOESNT_MATCH":
			displayError(R.string.wizard_norbero_change_email_error_password_mismatch);
			break;

		// Both strings mean the account could not be found, so they share one message.
		case "ERROR_ACCOUNT_DOESNT_EXIST":
		case "ERROR_EMAIL_DOESNT_EXIST":
			displayError(R.string.wizard_norbero_change_email_error_username_not_found);
			break;

		case "ERROR_EMAIL_NEW_SAME_AS_OLD":
			displayError(R.string.wizard_norbero_change_email_error_new_email_same_as_old);
			break;

		case "ERROR_EMAIL_ALREADY_IN_USE":
			displayError(R.string.wizard_error_email_already_in_use);
			break;

		default:
			Log.e("Unexpected result: " + result);
			break;
		}
	}

	private void displayError(final int error) {
		// A null listener means the OK button only closes the dialog, and the form stays open for
		// another try.
		displayMessage(R.string.error, error, null);
	}

	private void displayMessage() {
		displayMessage(R.string.app_name, R.string.wizard_norbero_change_email_confirmation,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// RESULT_FIRST_USER tells Wizard to close as well.
						setResult(Activity.RESULT_FIRST_USER);
						finish();
					}
				});
	}

	/**
	 * The title is resolved with getString, while the message is passed as a resource id.
	 */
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
