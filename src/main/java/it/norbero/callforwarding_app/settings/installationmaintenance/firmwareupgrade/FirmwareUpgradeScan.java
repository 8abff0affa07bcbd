/*
 * Scans a device QR code, checks it, then runs a chain of cloud calls before switching on the
 * shared firmware upgrade manager singleton. The chain is latest firmware version, then device
 * status, then SIP accounts. After activation it waits for the manager's listener callbacks, and a
 * ten-second timer reports the device as unreachable if none settles the state first.
 * checkFwUpgradeNeeded then opens the execution screen, offers the upgrade, or reports that the
 * device is up to date. The alertShown flag, set while most dialogs are open, stops repeated
 * callbacks from stacking dialogs. The listener and timer live only between onResume and onPause.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.IDeviceFwUpgradeManagerListener;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * QRCode scan activity
 */
public class FirmwareUpgradeScan extends UCFQRCodeScanActivity implements IDeviceFwUpgradeManagerListener {

	/**
	 * Non-null only while waiting for the device after activation; the timer task re-checks it on
	 * the UI thread, so stopping the timer also suppresses a late error.
	 */
	private Timer deviceFwVersionTimer;
	/**
	 * In seconds; startDeviceFwVersionTimer multiplies by 1000, giving a 10000 ms delay.
	 */
	private final int DEVICE_FW_VERSION_WAITING_TIME = 10;
	/**
	 * Stays NONE until getDeviceStatus succeeds; chooseFwUpgrade reads it to decide whether the
	 * upgrade is permitted.
	 */
	private EDeviceStatus deviceStatus = EDeviceStatus.NONE;
	/**
	 * True while a dialog from the display helpers, chooseFwUpgrade or the error-upgrade prompt is
	 * open, so checkFwUpgradeNeeded does not open another on repeated callbacks.
	 */
	private boolean alertShown = false;
	/**
	 * Filled from the device status result and passed to the manager just before activate.
	 */
	private String deviceInstallationName;
	/**
	 * Collects one JSON string per SIP account request; getSipAccounts replaces it on each run.
	 */
	List<String> jsonListResponse = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_upgrade_scan);

		findViewById(R.id.scan_button).setOnClickListener(view -> scanQRCode());

		// An upgrade already in progress skips scanning and goes straight to the execution screen;
		// finish removes this screen from the back stack.
		if (UCFDeviceFwUpgradeManager.getInstance().isRunning()) {
			Intent intent = new Intent();
			intent.setClass(this, FirmwareUpgradeExecution.class);
			startActivityForResult(intent, 668);
			finish();
		} else if (UCFDeviceFwUpgradeManager.getInstance().isActivated()) {
			// Activated but not running means a previous scan stopped before upgrading, so the
			// manager is reset before a new scan.
			UCFProgressDialog.getInstance().show(this);

			UCFDeviceFwUpgradeManager.getInstance().reset();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with removeListener in onPause, so manager callbacks reach this screen only while
		// it is in the foreground.
		UCFDeviceFwUpgradeManager.getInstance().addListener(this);
	}

	@Override
	protected void onQRCodeScanned() {
		super.onQRCodeScanned();

		Log.d("[FirmwareUpgradeScan] Scanned QR code ", scannedQRCode);

		// A null result and an invalid device both end in the same "QR code not valid" error.
		UCFDevice device = UCFDeviceManager.convertToDevice(scannedQRCode);

		if (device != null && device.isValid()) {
			switch (device.fwUpgradeAvailable()) {
				case AVAILABLE:
					// For these devices the user must first confirm the on-screen instruction, and
					// the manager gets the device only after OK is pressed.
					if (device.closeQrCodeBeforeContinue()) {
						new AlertDialog.Builder(this)
								.setMessage(getString(R.string.settings_services_close_qrcode_and_wait))
								.setCancelable(false)
								.setTitle(R.string.cf_info)
								.setPositiveButton(R.string.button_ok, (dialog, which) -> {
									UCFDeviceFwUpgradeManager.getInstance().setDevice(device);

									getLastDeviceFwVersion();
								}).show();
					} else {
						UCFDeviceFwUpgradeManager.getInstance().setDevice(device);

						getLastDeviceFwVersion();
					}
					break;

				case UNAVAILABLE_LOW_POWER_MODE:
					displayError(R.string.wizard_error_fw_upgrade_unavailable_lpe);
					break;

				default:
					displayError(R.string.wizard_error_fw_upgrade_unavailable);
					break;
			}
		} else {
			displayError(R.string.wizard_error_qrcode_not_valid);
		}
	}

	/**
	 * First step of the cloud chain; each step shows the progress dialog and dismisses it only on
	 * failure or when the timer or a callback ends the wait.
	 */
	void getLastDeviceFwVersion() {
		Log.d("[FirmwareUpgradeScan] Getting last device fw version...");

		UCFProgressDialog.getInstance().show(this);

		UCFCloudManager.getInstance(this).getLastDeviceFwVersion(new ICloudManagerListener() {
			@Override
			public void onGetLastDeviceFwVersion(int statusCode) {
				// A status code of 0 means success in every cloud callback here; the next step is
				// posted 100 ms later on the main looper.
				if (statusCode == 0) {
					// Short delay before querying the device status
					new Handler(Looper.getMainLooper()).postDelayed(() -> {
						getDeviceStatus();
					}, 100);
				} else {
					UCFProgressDialog.getInstance().dismiss();

					displayError(R.string.wizard_error_server_not_reachable);
				}
			}
		});
	}

	private void getDeviceStatus() {
		Log.d("[FirmwareUpgradeScan] Getting device status...");

		UCFProgressDialog.getInstance().show(this);

		// The device type comes from the manager, so setDevice in onQRCodeScanned must run before
		// this call.
		UCFCloudManager.getInstance(this).getDeviceStatusByQRCode(UCFDeviceFwUpgradeManager.getInstance().getDeviceType(), scannedQRCode, new ICloudManagerListener() {

			@Override
			public void onGetDeviceStatusResult(int statusCode, EDeviceStatus aDeviceStatus, String deviceName, boolean allowed) {
				Log.d("[FirmwareUpgradeScan] Get device status result ", statusCode);

				if (statusCode == 0) {
					UCFDevice device = UCFDeviceFwUpgradeManager.getInstance().getDevice();

					deviceStatus = aDeviceStatus;
					deviceInstallationName = deviceName;

					// The device's own rule decides whether the returned status allows an upgrade;
					// otherwise the factory-state error is shown.
					if (device != null && device.fwUpgradeCheckStatus(deviceStatus)) {
						new Handler(Looper.getMainLooper()).postDelayed(() -> {
							// The CFW_1083_83 type uses one dedicated request, while every other
							// type goes through the two-request SIP account path.
							if (UCFDeviceFwUpgradeManager.getInstance().getDeviceType() == EDeviceType.CFW_1083_83) {
								get108383SipAccounts();
							} else {
								getSipAccounts(UCFDeviceFwUpgradeManager.getInstance().getDeviceType());
							}
						}, 100);
					} else {
						UCFProgressDialog.getInstance().dismiss();

						displayError(R.string.dg_error_device_in_factory);
					}
				} else {
					UCFProgressDialog.getInstance().dismiss();

					// Code 1014 maps to an invalid QR code, and 22 to a generic error with a fixed
					// code text. Every other code is reported as the server being unreachable.
					switch (statusCode) {
						case 1014:
							displayError(R.string.wizard_error_qrcode_not_valid);
							break;
						case 22:
							displayError(getResources().getString(R.string.error) + " (" + getResources().getString(R.string.error_001) + ")");
							break;
						default:
							displayError(R.string.wizard_error_server_not_reachable);
							break;
					}
				}
			}
		});
	}

	/**
	 * Requests position 0 and then position -1, nesting the second call in the first callback.
	 * Installer data is built only when both succeed.
	 */
	private void getSipAccounts(final EDeviceType deviceType) {
		Log.d("[FirmwareUpgradeScan] Getting " + deviceType.toString() + " SIP accounts...");
		// A new list per run keeps pages from an earlier scan out of the installer data.
		jsonListResponse = new ArrayList<>();
		int position = 0;

		UCFProgressDialog.getInstance().show(this);

		UCFCloudManager.getInstance(this).getSipAccounts(deviceType, position, scannedQRCode, new ICloudManagerListener() {
			@Override
			public void onGet2VoiceSipAccountsResult(int statusCode, String jsonResponse) {
				Log.d("[CFWizardStep2] Get device " + deviceType + " account result ", statusCode);

				if (statusCode == 0) {
					jsonListResponse.add(jsonResponse);

					UCFCloudManager.getInstance(FirmwareUpgradeScan.this).getSipAccounts(deviceType, -1, scannedQRCode, new ICloudManagerListener() {
						@Override
						public void onGet2VoiceSipAccountsResult(int statusCode, String jsonResponse) {
							Log.d("[CFWizardStep2] Get device " + deviceType + " account result ", statusCode);

							if (statusCode == 0) {
								jsonListResponse.add(jsonResponse);

								// The same installer data object is given to both the test manager
								// and the firmware upgrade manager.
								UCFDeviceInstallerData dd = new UCFDeviceInstallerData();
								dd.setHasBeenTestPreviouslyActivated(false);
								dd.setDeviceUID(UCFCloudManager.getInstance(null).getDeviceUid());
								dd.setDeviceMacAddress(UCFCloudManager.getInstance(null).getDeviceMacAddress());
								dd.setSelectedChannelNumber(0); // It is 0 by default

								// The first JSON is set through setSipAccountsJson while the
								// account count is 0, and later ones are appended. With two
								// responses, the second is appended to the accounts from the
								// first.
								for (String json : jsonListResponse) {
									if (dd.getSipAccountsSize() == 0) {
										dd.setSipAccountsJson(json);
									} else {
										dd.addOnSipAccountsArray(json);
									}
								}

								dd.setDevice(UCFDeviceManager.convertToDevice(deviceType));

								UCFDeviceTestManager.getInstance().setDeviceInstallerData(dd);
								UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallerData(dd);

								// Activating fw upgrade service
								Log.d("[FirmwareUpgradeScan] Activating fw upgrade...");
								// The device type and installation name are stored before
								// activate. The timer starts only after activation, and a manager
								// callback reporting ready or running stops it.
								UCFDeviceFwUpgradeManager.getInstance().setDevice(UCFDeviceManager.convertToDevice(deviceType));
								UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallationName(deviceInstallationName);
								UCFDeviceFwUpgradeManager.getInstance().activate();

								startDeviceFwVersionTimer();
							} else {
								UCFProgressDialog.getInstance().dismiss();

								// Issue on cloud, display a generic server error
								displayError(R.string.wizard_error_server_not_reachable);
							}
						}
					});
				} else {
					UCFProgressDialog.getInstance().dismiss();

					// Issue on cloud, display a generic server error
					displayError(R.string.wizard_error_server_not_reachable);
				}
			}
		});
	}

	/**
	 * Unlike the paged path, this builds no installer data and keeps the device set in
	 * onQRCodeScanned.
	 */
	private void get108383SipAccounts() {
		Log.d("[FirmwareUpgradeScan] Getting 1083/83 SIP accounts...");

		UCFProgressDialog.getInstance().show(this);

		UCFCloudManager.getInstance(this).get108383SipAccounts(scannedQRCode, new ICloudManagerListener() {
			@Override
			public void onGet108383SipAccountsResult(int statusCode) {
				Log.d("[CFWizardStep2] Get device 1083/83 account result ", statusCode);

				if (statusCode == 0) {
					// Activating fw upgrade service
					Log.d("[FirmwareUpgradeScan] Activating fw upgrade...");
					UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallationName(deviceInstallationName);
					UCFDeviceFwUpgradeManager.getInstance().activate();

					startDeviceFwVersionTimer();
				} else {
					UCFProgressDialog.getInstance().dismiss();

					// Issue on cloud, display a generic server error
					displayError(R.string.wizard_error_server_not_reachable);
				}
			}
		});
	}

	/**
	 * Any earlier timer is cancelled first, so at most one timeout is pending.
	 */
	private void startDeviceFwVersionTimer() {
		stopDeviceFwVersionTimer();

		deviceFwVersionTimer = new Timer();
		deviceFwVersionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the dialog work is sent to the UI
				// thread. If the timer was stopped between firing and dispatch, the null check
				// skips the error.
				UIThreadDispatcher.dispatch(() -> {
					if (deviceFwVersionTimer != null) {
						Log.d("[FirmwareUpgradeScan] Unable to get fw version from device");

						// Resetting drops the activation made by this scan, so a later scan starts
						// again from the cloud chain.
						UCFDeviceFwUpgradeManager.getInstance().reset();

						UCFProgressDialog.getInstance().dismiss();

						displayError(R.string.error_device_not_reachable);
					}
				});
			}
		}, DEVICE_FW_VERSION_WAITING_TIME * 1000);
	}

	/**
	 * Stop device firmware version timer
	 */
	void stopDeviceFwVersionTimer() {
		// Setting the field to null is what the pending timeout checks, so it matters as much as
		// cancel.
		if (deviceFwVersionTimer != null) {
			deviceFwVersionTimer.cancel();
			deviceFwVersionTimer.purge();
			deviceFwVersionTimer = null;
		}
	}

	@Override
	public void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status status) {
		// Both manager events lead to the same state check.
		checkFwUpgradeNeeded();
	}

	@Override
	public void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus status) {
		// A device firmware status change is handled by the same check as a manager status change.
		checkFwUpgradeNeeded();
	}

	private void checkFwUpgradeNeeded() {
		// A running upgrade takes priority over any dialog and moves straight to the execution
		// screen.
		if (UCFDeviceFwUpgradeManager.getInstance().isRunning()) {
			Log.d("[FirmwareUpgradeScan] Upgrade is running... going to the execution...");

			stopDeviceFwVersionTimer();
			UCFProgressDialog.getInstance().dismiss();

			Intent intent = new Intent();
			intent.setClass(this, FirmwareUpgradeExecution.class);
			startActivityForResult(intent, 668);
			finish();
		} else if (UCFDeviceFwUpgradeManager.getInstance().isReady() && !alertShown) {
			stopDeviceFwVersionTimer();

			UCFProgressDialog.getInstance().dismiss();

			if (UCFDeviceFwUpgradeManager.getInstance().getDeviceFwStatus() != UCFDeviceFwUpgradeManager.DeviceFwStatus.ERROR) {
				if (UCFDeviceFwUpgradeManager.getInstance().isUpgradeNeeded()) {
					Log.d("[FirmwareUpgradeScan] Device with fw version " + UCFDeviceFwUpgradeManager.getInstance().getDeviceFwVersion() + " can be updated to the latest fw version " + UCFDeviceFwUpgradeManager.getInstance().getAvailableFwVersion());

					chooseFwUpgrade();
				} else {
					Log.d("[FirmwareUpgradeScan] Device is already updated at the latest version");

					displayInfo(R.string.dg_device_already_updated);
				}
			} else {
				Log.d("[FirmwareUpgradeScan] Upgrade is activated and there was an error... going to the execution in order to manage upgrade restart or device reboot");

				// After an earlier failed upgrade that still needs upgrading, the execution screen
				// handles the restart or reboot, and alertShown stays true until OK is pressed.
				if (UCFDeviceFwUpgradeManager.getInstance().isUpgradeNeeded()) {
					alertShown = true;

					new AlertDialog.Builder(this)
							.setMessage(R.string.dg_last_fw_ugrade_error)
							.setTitle(getString(R.string.cf_info))
							.setCancelable(false)
							.setPositiveButton(R.string.button_ok, (dialog, which) -> {
								alertShown = false;

								Intent intent = new Intent();
								intent.setClass(this, FirmwareUpgradeExecution.class);
								startActivityForResult(intent, 668);
								finish();
							}).create().show();
				} else {
					// Error status with no upgrade needed means the earlier upgrade finished, so
					// only an up-to-date message is shown.
					Log.d("[FirmwareUpgradeScan] Despite the fact there has been an error, the previous upgrade has been completed successfully, so fw is at the latest version");

					displayInfo(R.string.dg_device_already_updated);
				}
			}
		}
	}

	/**
	 * Asks the user to confirm the upgrade. Yes either opens the execution screen or refuses it
	 * for permission reasons, and No just closes the dialog without resetting the manager.
	 */
	private void chooseFwUpgrade() {
		alertShown = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dg_new_fw_version_available)
				.setCancelable(false)
				.setTitle(R.string.cf_firmware_upgrade)
				.setPositiveButton(R.string.button_yes, (dialog, id) -> {
					alertShown = false;

					// For device types whose status is kept on the cloud, the upgrade is allowed
					// only in FACTORY or MAINTENANCE. For example, any other status resets the
					// manager and shows a permission warning.
					if (UCFDeviceFwUpgradeManager.getInstance().getDeviceType().deviceStatusOnCloud() && (deviceStatus != EDeviceStatus.FACTORY && deviceStatus != EDeviceStatus.MAINTENANCE)) {
						UCFDeviceFwUpgradeManager.getInstance().reset();

						displayWarning(R.string.wizard_error_device_permission_denied);
					} else {
						Intent intent = new Intent();
						intent.setClass(this, FirmwareUpgradeExecution.class);
						startActivityForResult(intent, 668);
						finish();
					}
				}).setNegativeButton(R.string.button_no, (dialog, id) -> {
					alertShown = false;
				});
		builder.create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen stops callbacks and cancels the pending timeout, so no unreachable
		// error appears later.
		UCFDeviceFwUpgradeManager.getInstance().removeListener(this);

		stopDeviceFwVersionTimer();
	}

	/**
	 * Each display helper opens a non-cancelable dialog, so only OK clears alertShown.
	 */
	private void displayInfo(int messageResourceId) {
		alertShown = true;

		new AlertDialog.Builder(this)
				.setMessage(messageResourceId)
				.setTitle(getString(R.string.cf_info))
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, (dialog, which) -> {
					alertShown = false;
				}).create().show();
	}

	/**
	 * Same dialog as displayInfo, with a warning title; used for the permission refusal.
	 */
	private void displayWarning(int messageResourceId) {
		alertShown = true;

		new AlertDialog.Builder(this)
				.setMessage(messageResourceId)
				.setTitle(getString(R.string.warning))
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, (dialog, which) -> {
					alertShown = false;
				}).create().show();
	}

	/**
	 * Same dialog with an error title; used for every failed step in the scan and cloud chain.
	 */
	private void displayError(int messageResourceId) {
		alertShown = true;

		new AlertDialog.Builder(this)
				.setMessage(messageResourceId)
				.setTitle(getString(R.string.error))
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, (dialog, which) -> {
					alertShown = false;
				}).create().show();
	}

	/**
	 * String variant for composed messages, such as the code-22 error text built in
	 * getDeviceStatus.
	 */
	private void displayError(String message) {
		alertShown = true;

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setTitle(getString(R.string.error))
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, (dialog, which) -> {
					alertShown = false;
				}).create().show();
	}
}
