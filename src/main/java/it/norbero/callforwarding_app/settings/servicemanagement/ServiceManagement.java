/*
 * Settings menu that routes to the SIP id screen, the channel list screen or an external app,
 * depending on which entries the customisation and device flags enable. onCreate always wires the
 * SIP id entry. It then reveals either the external-app launcher with its disclaimer or, when
 * Compatibility.isDeviceMax() is false, the channels entry. Child screens are opened for result,
 * and onActivityResult closes this menu with RESULT_OK when a child reports success.
 */
package it.norbero.callforwarding_app.settings.servicemanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.servicemanagement.services.Services;
import it.norbero.callforwarding_app.settings.servicemanagement.sipid.SipId;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;

public class ServiceManagement extends UCFGenericActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_management);

		findViewById(R.id.sip_id).setOnClickListener(this);

		// When the flag holds and isDeviceMax is true, no extra entry is revealed and only the SIP
		// id entry responds.
		if (! UCFCustoms.areTwoVoiceCloudDevicesSupported())
		{
			findViewById(R.id.launch_callme_five).setVisibility(View.VISIBLE);
			findViewById(R.id.launch_callme_five).setOnClickListener(this);

			findViewById(R.id.device_channels_disclaimer).setVisibility(View.VISIBLE);
		}
		else
		{
			// Both the channels entry and its info text depend on this check.
			if (! Compatibility.isDeviceMax())
			{
				findViewById(R.id.device_channels).setVisibility(View.VISIBLE);
				findViewById(R.id.device_channels).setOnClickListener(this);

				findViewById(R.id.device_channels_info).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.launch_callme_five:

				// This starts another app by package name, and nothing comes back from it, so this
				// menu stays open.
				UCFUtils.launchApp(this,"com.norbero.callmefive");

				break;

			default:

				Intent intent = new Intent();
				if (v.getId() == R.id.sip_id)
					intent.setClass(this, SipId.class);
				else if (v.getId() == R.id.device_channels)
					intent.setClass(this, Services.class);

				// onActivityResult does not check the request code, so a result from either child
				// is handled the same way.
				startActivityForResult(intent, 668);
				break;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_FIRST_USER also counts as success: either code closes this screen and passes
		// RESULT_OK up to its own caller, while a cancelled child leaves the menu open.
		if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER)
		{
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
	}
}
