/*
 * Lets the user choose a channel and start the post-installation test, or cancel a pending one,
 * through the shared UCFDeviceTestManager singleton. onCreate puts the device's installation name
 * into the title, builds a channel spinner preselected from the manager, and wires the two
 * buttons. Set passes the chosen position to activate; cancel asks for confirmation and then
 * resets the manager. Both confirmed paths start Main with FLAG_ACTIVITY_NEW_TASK.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

import java.util.ArrayList;
import java.util.List;

public class PostInstallationTest extends UCFGenericActivity {

	Spinner spnChannelNumber;
	TextView tvSet;
	TextView tvCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_installation_test);

		//Title
		TextView tvContent = findViewById(R.id.content);
		tvContent.setText(String.format(getString(R.string.settings_post_installation_test_content), UCFDeviceTestManager.getInstance().getDeviceInstallationName()));

		//Setting channels spinner
		spnChannelNumber = findViewById(R.id.spn_channel_number);
		// The entries are the strings "0" to "126", so a spinner position equals its channel
		// number; picking "5" gives position 5.
		List<String> channels = new ArrayList<String>();
		for (int i = 0; i < 127; i++)
			channels.add(String.valueOf(i));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, channels);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnChannelNumber.setAdapter(adapter);
		// The manager's stored channel number is used as a position, which works because position
		// and channel number are the same.
		spnChannelNumber.setSelection(UCFDeviceTestManager.getInstance().getSelectedChannelNumber());

		//Setting set button
		tvSet = findViewById(R.id.tv_set);
		tvSet.setOnClickListener(view ->
		{
			// activate receives the selected position rather than the item text; this relies on
			// position and channel number being the same.
			UCFDeviceTestManager.getInstance().activate(spnChannelNumber.getSelectedItemPosition(), true);
			Intent intent = new Intent(getApplicationContext(), Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		});

		//Setting cancel button
		tvCancel = findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(view ->
		{
			displayTestCompleteMessage();
		});

		//Cancel button is shown only when the device is configured but not yet activated
		if (UCFDeviceTestManager.getInstance().isDeviceConfigured() && !UCFDeviceTestManager.getInstance().isActivated())
			tvCancel.setVisibility(View.VISIBLE);
	}

	private void displayTestCompleteMessage()
	{
		// The dialog is not cancelable, so it closes only through Yes or No; No just closes it and
		// leaves the test state unchanged.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.settings_post_installation_test_question_cancel)
				.setCancelable(false)
				.setTitle(R.string.settings_post_installation_test_mode)
				.setPositiveButton(R.string.button_yes, (dialog, id) -> {
					// The reset runs before Main is started.
					UCFDeviceTestManager.getInstance().reset();
					Intent intent = new Intent(getApplicationContext(), Main.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				})
				.setNegativeButton(R.string.button_no, (dialog, id) -> {
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
