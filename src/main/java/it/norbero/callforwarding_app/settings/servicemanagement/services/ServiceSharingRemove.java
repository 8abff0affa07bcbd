/*
 * Confirms and removes one user's access to a service. onCreate reads the service id, user id and
 * user full name from the extras and puts the service and user names into the message. The remove
 * button asks for confirmation and then calls UCFCloudManager.removeServiceSharing. On rc 0 it
 * shows a toast and finishes; otherwise it shows an error and stays open.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.List;

public class ServiceSharingRemove extends UCFQRCodeScanActivity
{
	UCFService service;
	String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_sharing_remove);

		Bundle bundle = getIntent().getExtras();

		// Defaults to empty so the message can still be formatted when no extras arrive.
		String userFullName = "";
		if (bundle != null)
		{
			// service is read when the message is built below, so this id must resolve.
			this.service = UCFServiceManager.getInstance().getServiceById(bundle.getString("service_id"));

			new TypeToken<List<UCFCloudUser>>(){}.getType();
			this.userId = bundle.getString("user_id");
			userFullName = bundle.getString("user_full_name");
		}

		((TextView) findViewById(R.id.content)).setText(String.format(getString(R.string.settings_service_sharing_remove), service.getName(), userFullName));

		findViewById(R.id.remove_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { askForRemovingSharing(); }
		});
	}

	private void askForRemovingSharing()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is cancelable, so dismissing it removes nothing.
		builder.setMessage(R.string.settings_service_sharing_remove_message)
				.setCancelable(true)
				.setTitle(R.string.warning)
				.setPositiveButton(R.string.button_yes, (dialog, id) -> { this.removeSharing(); })
				.setNegativeButton(R.string.button_no, (dialog, id) -> { });

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void removeSharing()
	{
		// Any earlier dialog is cleared first, leaving one progress dialog showing.
		UCFProgressDialog.getInstance().dismiss();
		UCFProgressDialog.getInstance().show(this);

		// Only the service id and user id are sent, while the personal-service removal also passes
		// the device UID.
		UCFCloudManager.getInstance(this).removeServiceSharing(service.getId(), this.userId, new ICloudManagerListener()
		{
			@Override
			public void onRemoveServiceSharingResult(int rc)
			{
				Log.d("[ServiceSharingRemove] Remove channel sharing result ", rc);
				UCFProgressDialog.getInstance().dismiss();

				if (rc == 0)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.to_operation_succeeded), Toast.LENGTH_LONG).show();

					// finish is posted to the main looper; ServiceSharing's onResume then reloads
					// the list, so the removed user drops out.
					new Handler(Looper.getMainLooper()).postDelayed(() -> { finish(); }, 1);
				}
				else
					displayError(R.string.wizard_error_server_not_reachable);
			}
		});
	}

	private void displayError(int resId)
	{
		new AlertDialog.Builder(this)
				.setMessage(resId)
				.setTitle(getString(R.string.error))
				.setPositiveButton(R.string.button_ok, null)
				.create()
				.show();
	}
}
