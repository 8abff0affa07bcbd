/*
 * Lists up to three users a service is shared with and links to adding or removing one. Each
 * onResume reloads the users from UCFCloudManager, so the list refreshes after returning from
 * ServiceSharingToken or ServiceSharingRemove. The fetched list replaces sharingUsers, is sorted
 * by full name, and fills the slots tv_shared1 to tv_shared3. Tapping a slot passes that user's id
 * and name to the removal screen. The add button opens the token screen only while fewer than
 * three users share the service.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceSharing extends UCFQRCodeScanActivity implements View.OnClickListener
{
	private UCFService service;
	/**
	 * Starts empty so the add check and slot updates work before the first fetch returns; each
	 * successful fetch replaces it.
	 */
	private List<UCFCloudUser> sharingUsers = new ArrayList<UCFCloudUser>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_sharing);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			this.service = UCFServiceManager.getInstance().getServiceById(bundle.getString("service_id"));

		findViewById(R.id.tv_shared1).setOnClickListener(this);
		findViewById(R.id.tv_shared2).setOnClickListener(this);
		findViewById(R.id.tv_shared3).setOnClickListener(this);

		findViewById(R.id.add_button).setOnClickListener((v) ->
		{
			// Three is the number of slots; with three users a warning is shown instead of the
			// token screen.
			if (sharingUsers.size() < 3)
				generateAndShowQRCode();
			else
				displayWarning(R.string.dg_error_max_sharing_reached);
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Posting to the main looper defers the fetch until onResume has returned.
		new Handler(Looper.getMainLooper()).postDelayed(() -> { getSharingUsers(); }, 1);
	}

	@Override
	public void onClick(View v)
	{
		Bundle bundle = new Bundle();
		// Every slot sends the service id; the switch adds the user fields.
		bundle.putString("service_id", this.service.getId());

		switch(v.getId())
		{
			case R.id.tv_shared1:
				// Slot n maps to index n-1 of the list, which updateSharingUsers sorted in place,
				// so the tapped name and the sent id refer to the same user.
				bundle.putString("user_id", this.sharingUsers.get(0).getId());
				bundle.putString("user_full_name", this.sharingUsers.get(0).getFullName());
				break;
			case R.id.tv_shared2:
				bundle.putString("user_id", this.sharingUsers.get(1).getId());
				bundle.putString("user_full_name", this.sharingUsers.get(1).getFullName());
				break;
			case R.id.tv_shared3:
				bundle.putString("user_id", this.sharingUsers.get(2).getId());
				bundle.putString("user_full_name", this.sharingUsers.get(2).getFullName());
				break;
		}

		Intent intent = new Intent();
		intent.setClass(this, ServiceSharingRemove.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, 668);
	}

	private void getSharingUsers()
	{
		// Any dialog left from earlier is dismissed before a new one is shown.
		UCFProgressDialog.getInstance().dismiss();
		UCFProgressDialog.getInstance().show(this);

		UCFCloudManager.getInstance(this).getServiceSharingUsers(service.getDeviceUID(), this.service.getId(), new ICloudManagerListener()
		{
			@Override
			public void onGetServiceSharingUsersResult(int rc, List<UCFCloudUser> users)
			{
				Log.d("[ServiceSharing] Get channel sharing users result ", rc);
				UCFProgressDialog.getInstance().dismiss();

				if (rc == 0)
				{
					sharingUsers = users;

					// The view update is posted to the main looper, so it runs on the UI thread
					// whatever thread delivers the callback.
					new Handler(Looper.getMainLooper()).postDelayed(() -> { updateSharingUsers(); }, 1);
				}
				else
					displayError(R.string.wizard_error_server_not_reachable);
			}
		});
	}

	private void generateAndShowQRCode()
	{
		Bundle bundle = new Bundle();
		bundle.putString("service_id", this.service.getId());
		// The current count lets the token screen show how many slots remain.
		bundle.putInt("sharing_users_size", this.sharingUsers.size());

		Intent intent = new Intent();
		intent.setClass(this, ServiceSharingToken.class);
		intent.putExtras(bundle);

		this.startActivityForResult(intent, 668);
	}

	private void updateSharingUsers()
	{
		int i = 1;

		if (this.sharingUsers.isEmpty())
			((TextView) findViewById(R.id.content)).setText(String.format(getString(R.string.settings_service_not_shared_yet_title), service.getName()));
		else
			((TextView) findViewById(R.id.content)).setText(String.format(getString(R.string.settings_service_sharing_title), service.getName()));

		// Sort user list in ascending order by name
		Collections.sort(this.sharingUsers, (user1, user2) ->
		{
			// String.compareTo orders by character code, so the sort is case-sensitive: "Zoe"
			// comes before "alice".
			return user1.getFullName().compareTo(user2.getFullName());
		});

		for (UCFCloudUser u : this.sharingUsers)
		{
			if (i <= 3)
			{
				// Slot views are found by building the id name "tv_shared" + i and resolving it at
				// run time; users after the third are skipped because i stops growing at 4.
				TextView tvName = findViewById(getResources().getIdentifier(("tv_shared" + i), "id", getPackageName()));
				if (tvName != null)
				{
					tvName.setText(u.getFullName());
					tvName.setVisibility(View.VISIBLE);
				}
				i++;
			}
		}

		// Hides the unused slots. With two users i is 3 here, so only tv_shared3 is hidden; with
		// none, all three are hidden.
		while (i <= 3)
		{
			TextView tvName = findViewById(getResources().getIdentifier(("tv_shared" + i), "id", getPackageName()));
			if (tvName != null)
				tvName.setVisibility(View.GONE);

			i++;
		}
	}

	private void displayWarning(int resId)
	{
		new AlertDialog.Builder(this)
				.setMessage(resId)
				.setTitle(getString(R.string.warning))
				.setPositiveButton(R.string.button_ok, null)
				.create()
				.show();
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
