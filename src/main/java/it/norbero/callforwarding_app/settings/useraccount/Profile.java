/*
 * Shows the signed-in cloud user's username, name, surname and email, opens the terms screen, and
 * deletes the account. Deletion goes through a confirmation dialog, then a cloud request under a
 * progress dialog, then a result dialog. Both the success and failure dialogs end, on OK, in
 * logoutAndForget. That clears Login's disclaimer flag, restarts Main as a new task, and finishes
 * this screen.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class Profile extends UCFGenericActivity {
    TextView tvUsername, tvName, tvSurname, tvEmail, tvTermsOfUse, tvDeleteAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        tvUsername = findViewById(R.id.tv_username);
        tvName = findViewById(R.id.tv_name);
        tvSurname = findViewById(R.id.tv_surname);
        tvEmail = findViewById(R.id.tv_email);
        tvTermsOfUse = findViewById(R.id.tv_terms_of_use);
        tvDeleteAccount = findViewById(R.id.tv_delete_account);

        // The fields are filled once here and are not refreshed while the screen stays open.
        UCFCloudUser user = UCFCloudManager.getInstance(this).getCurrentUser();

        tvUsername.setText(user.getUsername());
        tvName.setText(user.getName());
        tvSurname.setText(user.getSurname());
        tvEmail.setText(user.getEmail());
        tvTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Register.class);
                // Opens Register with the boolean OPEN_FROM_PROFILE extra set to true, as a new
                // task.
                intent.putExtra("OPEN_FROM_PROFILE", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        tvDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForAccountDeletion();
            }
        });
    }

    private void askForAccountDeletion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only the positive button deletes. The empty Cancel handler and tapping outside, allowed
        // because the dialog is cancelable, both just dismiss.
        builder.setTitle(R.string.dg_delete_account_title)
                .setMessage(R.string.dg_delete_account_content)
                .setPositiveButton(R.string.settings_user_account_delete, (dialog, which) -> deleteAccount())
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                })
                .setCancelable(true)
                .create()
                .show();
    }

    private void deleteAccount() {
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).deleteAccount(new ICloudManagerListener() {
            @Override
            public void onDeleteAccountResult(int result) {
                Log.d("[Profile] Delete account result ", result);
                UCFProgressDialog.getInstance().dismiss();
                // 0 means the account was deleted; any other value goes to the failure dialog.
                if (result != 0) { // Error
                    onAccountDeletionFailed();
                } else { // Success
                    // Show dialog
                    onAccountDeleted();
                }
            }
        });
    }

    private void onAccountDeleted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK, which logs out, is the only way to close it after a successful
        // deletion.
        builder.setTitle(getString(R.string.dg_account_deleted_title))
                .setMessage(R.string.dg_account_deleted_content)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performLogout();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void performLogout() {
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).logoutAndForget(new ICloudManagerListener() {
            @Override
            public void onLogoutResult(int result) {
                UCFProgressDialog.getInstance().dismiss();

                // Clears the static flag so Login's onResume skips the device disclaimer until it
                // is set again.
                Login.shallConsiderMaxDisclaimer = false;

                Intent i = new Intent(getApplicationContext(), Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                // Reached whatever result the logout reports, so Main is always restarted.
                finish();
            }
        });
    }

    private void onAccountDeletionFailed() {
        // Unlike the success dialog, this one is cancelable. Back or an outside tap keeps the user
        // on this screen, and only OK logs out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dg_account_deletion_failed_title))
                .setMessage(R.string.dg_account_deletion_failed_content)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performLogout();
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }
}
