/*
 * Shows the first wizard page, where the user picks a device model. Each model button is shown or
 * hidden by whether that model is enabled, and enabled or disabled by the registration status.
 * That status is applied on creation and again whenever registrationChanged delivers a new one.
 * Picking a model creates its device object, stores it in InstallationMaintenance, asks it for the
 * step after choice_of_device and starts that page for a result; two of the models first show a
 * warning dialog. A successful result from the next page is passed back up and closes this page.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1083_83;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1723_98;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_16;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_31;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_3X;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1XXX_58A;
import it.norbero.callforwarding_sdk.Devices.UCFDevice7540X;
import it.norbero.callforwarding_sdk.Devices.UCFDeviceXXXX_58;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;

public class CFWizardStep1 extends CDeviceConfigurationWizardBase implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cf_wizard_step1);

		// This page fills the shared step map because the later pages only read from it.
		initializeWiardPagesInfo();
		setPageInfo(EDviceConfigurationStep.choice_of_device, this.getClass().getName());
		// Derives the common prefix of the page class names by dropping the trailing digit:
		// "...deviceconfiguration.CFWizardStep1" becomes "...deviceconfiguration.CFWizardStep".
		InstallationMaintenance.CF_ACTIVTY_PREFIX = this.getClass().getName().replace("Step1", "Step");


		// Listeners and visibility are set first; the content text is then set and the current
		// status from UCFManager is applied, which only changes whether the buttons are enabled.
		init();
		((TextView)findViewById(R.id.content)).setText(getString(R.string.cf_content_step1)); 		updateRegistrationStatus(UCFManager.getInstance().getRegistrationStatus());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Requests a login on every resume, so returning from a later page also triggers it again.
		UCFManager.loginNow();
	}
	
	/**
	 * A null device falls back to scan_qr_code. The click handler always passes a new device, so
	 * the next step normally comes from the device itself.
	 */
	private void onDeviceSelected(UCFDevice device){

		EDviceConfigurationStep nextWizardStep = EDviceConfigurationStep.scan_qr_code;
		if(device != null) {
			nextWizardStep = device.getnextWizardStep(wizard_page, null);
		}

		// Stored before launch because the following pages fetch the device through
		// InstallationMaintenance.getDevice().
		InstallationMaintenance.setDevice(device);
		Intent intent = new Intent();
		try {
			intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(nextWizardStep)));
			startActivityForResult(intent, 667);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();

		}
	}
	
	private void init() {
		findViewById(R.id.cfw_XXXX58_button).setOnClickListener(this);
		findViewById(R.id.cfw_1XXX58A_button).setOnClickListener(this);
		findViewById(R.id.cfw_108383_button).setOnClickListener(this);
		findViewById(R.id.cfw_7540X_button).setOnClickListener(this);
		findViewById(R.id.cfw_172398_button).setOnClickListener(this);
		findViewById(R.id.cfw_1760_15_16_18_19_button).setOnClickListener(this);
		findViewById(R.id.cfw_1760_31_32_33_button).setOnClickListener(this);

		// The 1083_83 button depends on the device's own extendedConfigurationEnabled flag, while
		// the others ask UCFDeviceManager whether a device class is enabled. The 1760_31 button
		// checks UCFDevice1760_3X, and the XXXX_58 button keeps its layout visibility.
		findViewById(R.id.cfw_108383_button).setVisibility(new UCFDevice1083_83().extendedConfigurationEnabled() ? View.VISIBLE : View.GONE);
		findViewById(R.id.cfw_1XXX58A_button).setVisibility(UCFDeviceManager.isDeviceEnabled(UCFDevice1XXX_58A.class)  ? View.VISIBLE : View.GONE);
		findViewById(R.id.cfw_7540X_button   ).setVisibility(UCFDeviceManager.isDeviceEnabled(UCFDevice7540X.class)  ? View.VISIBLE : View.GONE);
		findViewById(R.id.cfw_172398_button  ).setVisibility(UCFDeviceManager.isDeviceEnabled(UCFDevice1723_98.class)  ? View.VISIBLE : View.GONE);
		findViewById(R.id.cfw_1760_15_16_18_19_button   ).setVisibility(UCFDeviceManager.isDeviceEnabled(UCFDevice1760_16.class)  ? View.VISIBLE : View.GONE);
		findViewById(R.id.cfw_1760_31_32_33_button  ).setVisibility(UCFDeviceManager.isDeviceEnabled(UCFDevice1760_3X.class)  ? View.VISIBLE : View.GONE);


	}
	
	/**
	 * A null status leaves the flag and the buttons untouched. Ok and IncomingDisabled count as
	 * registered, Failed and None as not registered. Any other status keeps the previous value of
	 * the shared Main.isRegistrationOk flag before the buttons are updated.
	 */
	private void updateRegistrationStatus(ERegistrationStatus status) {
		if(status == null)
			return;

		switch (status) {
		case Ok:
		case IncomingDisabled:
			Main.isRegistrationOk = true;
			break;
		case Failed:
		case None:
			Main.isRegistrationOk = false;
			break;
		default:
			break;
		}

		findViewById(R.id.cfw_XXXX58_button).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_1XXX58A_button).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_7540X_button   ).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_172398_button  ).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_1760_15_16_18_19_button   ).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_1760_31_32_33_button  ).setEnabled(Main.isRegistrationOk);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK is forwarded, whatever the request code. On any other result this page
		// stays open, so another model can be chosen.
		if(resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void registrationChanged(ERegistrationStatus status) {
		updateRegistrationStatus(status);
	}
	
	@Override
	public void onClick(View v) {
		// Built on every click but used only for the two 1760 buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (v.getId()) {
		case R.id.cfw_XXXX58_button:	
			onDeviceSelected(new UCFDeviceXXXX_58());
			break;
		case R.id.cfw_1XXX58A_button:
			onDeviceSelected(new UCFDevice1XXX_58A());
			break;
		case R.id.cfw_108383_button:
			onDeviceSelected(new UCFDevice1083_83());
			break;
		case R.id.cfw_7540X_button:
			onDeviceSelected(new UCFDevice7540X(EDeviceType.CFW_7540X));
			break;
		case R.id.cfw_172398_button:
			onDeviceSelected(new UCFDevice1723_98());
			break;
		case R.id.cfw_1760_15_16_18_19_button:
			// The device is created only when the user confirms with OK; dismissing the dialog
			// starts nothing.
			builder.setMessage(R.string.wizard_warning_device_shall_be_configured)
					.setTitle(R.string.warning);
			builder
					.setPositiveButton(R.string.button_ok, (dialog, which) -> onDeviceSelected(new UCFDevice1760_16()))
					.create()
					.show();
			break;
		case R.id.cfw_1760_31_32_33_button:
			builder.setMessage(R.string.wizard_warning_device_shall_be_configured)
					.setTitle(R.string.warning);
			builder
					.setPositiveButton(R.string.button_ok, (dialog, which) -> onDeviceSelected(new UCFDevice1760_31()))
					.create()
					.show();
			break;

		default:
			break;		
		}
	}
}
