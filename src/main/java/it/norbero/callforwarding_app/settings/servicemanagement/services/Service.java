/*
 * Screen for one service, found in UCFServiceManager by the "service_id" extra, offering rename,
 * sharing and removal. Rename and removal call UCFCloudManager asynchronously and keep a progress
 * dialog up until the listener fires. An rc of 0 means success; any other code shows a
 * server-unreachable error. A successful rename updates the cached name and requests a fresh
 * service list, while a successful removal drops the service from the manager and closes the
 * screen. Sharing opens ServiceSharing for the same service id.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class Service extends UCFGenericActivity implements View.OnClickListener
{
	EditText edtChannelName;
	UCFService service;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service);

		Bundle bundle = getIntent().getExtras();
		// service is dereferenced right after the lookup, so the id must match a service the
		// manager already holds.
		String serviceId = "";
		if (bundle != null)
			serviceId = bundle.getString("service_id");

		this.service = UCFServiceManager.getInstance().getServiceById(serviceId);

		edtChannelName = findViewById(R.id.channel_name_edit);
		edtChannelName.setText(this.service.getName());

		findViewById(R.id.rename_button).setOnClickListener(this);
		findViewById(R.id.sharing_button).setOnClickListener(this);
		findViewById(R.id.remove_button).setOnClickListener(this);

		((TextView) findViewById(R.id.sharing_button)).setEnabled(service.isShareable());
		((TextView) findViewById(R.id.sharing_button)).setText(service.isShareable() ? R.string.settings_service_sharing : R.string.settings_service_not_authorized_to_share);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.rename_button:
				saveChannelName();
				break;
			case R.id.sharing_button:
				showChannelSharing();
				break;
			case R.id.remove_button:
				askForRemovingChannelRelation();
				break;
		}
	}

	private void saveChannelName()
	{
		// Surrounding spaces are trimmed, so a name made only of spaces counts as empty and is
		// rejected before any network call.
		String channelName = edtChannelName.getText().toString().trim();

		if (channelName.isEmpty())
			displayError(R.string.wizard_error_channel_name_is_empty);
		else
		{
			UCFProgressDialog.getInstance().show(this);

			// The listener overrides only the rename callback, and the progress dialog stays up
			// until that callback runs.
			UCFCloudManager.getInstance(this).setServiceName(service.getId(), channelName, new ICloudManagerListener()
			{
				@Override
				public void onSetServiceNameResult(int rc)
				{
					Log.d("[Service] Set channel relation name result ", rc);
					UCFProgressDialog.getInstance().dismiss();

					if (rc == 0)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.to_changes_applied), Toast.LENGTH_LONG).show();

						// The cached name changes only after the cloud confirms, so it stays in
						// step with the server.
						service.setName(channelName);

						// The null listener means the refreshed list is requested but its result
						// is not handled here.
						UCFCloudManager.getInstance(getApplicationContext()).getServices(null);
					}
					else
						displayError(R.string.wizard_error_server_not_reachable);
				}
			});
		}
	}

	private void showChannelSharing()
	{
		Bundle bundle = new Bundle();
		bundle.putString("service_id", this.service.getId());

		Intent intent = new Intent();
		intent.setClass(this, ServiceSharing.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, 668);
	}

	private void askForRemovingChannelRelation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is cancelable, so back or an outside tap dismisses it like No, and nothing is
		// removed.
		builder.setMessage(R.string.settings_service_remove_message)
				.setCancelable(true)
				.setTitle(R.string.warning)
				.setPositiveButton(R.string.button_yes, (dialog, id) -> { this.removeChannelRelation(); })
				.setNegativeButton(R.string.button_no, (dialog, id) -> { });

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void removeChannelRelation()
	{
		UCFProgressDialog.getInstance().show(this);

		// Removal needs both the owning device UID and the service id.
		UCFCloudManager.getInstance(this).removePersonalService(service.getDeviceUID(), service.getId(), new ICloudManagerListener()
		{
			@Override
			public void onRemovePersonalServiceResult(int rc)
			{
				Log.d("[Service] Remove personal channel relation result ", rc);
				UCFProgressDialog.getInstance().dismiss();

				if (rc == 0)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.to_changes_applied), Toast.LENGTH_LONG).show();

					//Remove channel relation from the service manager
					UCFServiceManager.getInstance().removeService(service.getId());

					// finish is called without setResult, so the caller gets the default cancelled
					// result.
					finish();
				}
				else
					displayError(R.string.wizard_error_server_not_reachable);
			}
		});
	}

	/**
	 * Used by both cloud calls and by the empty-name check; OK only closes the dialog.
	 */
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
