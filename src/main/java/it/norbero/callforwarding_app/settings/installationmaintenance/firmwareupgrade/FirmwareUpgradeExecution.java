/*
 * Drives a firmware upgrade already prepared in the UCFDeviceFwUpgradeManager singleton. It shows
 * the device UID, current and available firmware with release notes, and offers start, stop,
 * reboot and cancel, each behind a yes/no dialog. The screen never tracks progress itself:
 * evaluateFwUpgradeStatus redraws it from the manager's device firmware status on resume and on
 * each listener callback. The listener is added in onResume and removed in onPause, where the
 * start timer is also stopped. Starting arms a 15-second timer that STARTING cancels; if it fires
 * first, an unreachable-device alert resets the manager and returns to Main.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.IDeviceFwUpgradeManagerListener;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;

import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpgradeExecution extends UCFGenericActivity implements IDeviceFwUpgradeManagerListener {

    /**
     * In seconds; multiplied by 1000L when scheduling to get milliseconds.
     */
    private final int FW_UPGRADE_START_WAITING_TIME = 15;

    /**
     * Holds at most one pending start timeout. It is null until the first start, and a new one
     * replaces the old one on each start.
     */
    private Timer fwUpgradeStartingTimer;

    /**
     * Shared by the timeout alert and the final-state alerts. evaluateFwUpgradeStatus can run
     * several times for one state (on resume and from both callbacks), so this flag keeps one
     * alert on screen at a time. It is set when an alert opens and cleared in that alert's OK
     * handler.
     */
    private boolean alertShown = false;

    /**
     * Cached in onCreate so showStart, showStop and evaluateFwUpgradeStatus can toggle them
     * without lookups.
     */
    TextView tvStart, tvStop, tvCancel, tvUpgradeProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.firmware_upgrade_execution);

        ((TextView) findViewById(R.id.content)).setText(UCFDeviceFwUpgradeManager.getInstance().getDeviceUID());
        ((TextView) findViewById(R.id.details)).setText(String.format(getString(R.string.cf_fw_upgrade_details), UCFDeviceFwUpgradeManager.getInstance().getDeviceFwVersion(), UCFDeviceFwUpgradeManager.getInstance().getAvailableFwVersion(), UCFDeviceFwUpgradeManager.getInstance().getAvailableFwReleaseNotes()));

        tvStart = findViewById(R.id.start);
        tvStop = findViewById(R.id.stop);
        tvCancel = findViewById(R.id.cancel);
        tvUpgradeProgress = findViewById(R.id.upgrade_progress);

        findViewById(R.id.start).setOnClickListener((v) -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dg_fw_upgrade_start_disclaimer)
                    .setCancelable(false)
                    .setTitle(R.string.cf_firmware_upgrade)
                    .setPositiveButton(R.string.button_yes, (dialogInterface, i) -> {

                        // The timer is armed before the request, so a STARTING status sent back in
                        // reply finds it and cancels it.
                        startFwUpgradeStartingTimer();

                        UCFDeviceFwUpgradeManager.getInstance().startFwUpgrade();

                        // This progress dialog is dismissed when STARTING, DOWNLOADED or UPDATING
                        // arrives, or when the timeout fires.
                        UCFProgressDialog.getInstance().show(this);

                    })
                    .setNegativeButton(R.string.button_no, null);
            builder.create().show();
        });

        findViewById(R.id.stop).setOnClickListener((v) -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dg_fw_upgrade_stop_disclaimer)
                    .setCancelable(false)
                    .setTitle(R.string.cf_firmware_upgrade)
                    .setPositiveButton(R.string.button_yes, (dialogInterface, i) -> {

                        // The progress dialog stays up through STOPPING and is dismissed when
                        // STOPPED, ERROR or another dismissing state arrives.
                        UCFDeviceFwUpgradeManager.getInstance().stopFwUpgrade();

                        UCFProgressDialog.getInstance().show(this);
                    })
                    .setNegativeButton(R.string.button_no, null);
            builder.create().show();
        });

        findViewById(R.id.reboot).setOnClickListener((v) -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dg_device_reboot_disclaimer)
                    .setCancelable(false)
                    .setTitle(R.string.cf_device_reboot)
                    .setPositiveButton(R.string.button_yes, (dialogInterface, i) -> {

                        // The resulting REBOOTING state shows an alert that ends the flow back at
                        // Main.
                        UCFDeviceFwUpgradeManager.getInstance().rebootDevice();

                        UCFProgressDialog.getInstance().show(this);

                    })
                    .setNegativeButton(R.string.button_no, null);
            builder.create().show();
        });

        // Forces the cancel button visible regardless of its initial state in the layout.
        findViewById(R.id.cancel).setVisibility(View.VISIBLE);

        findViewById(R.id.cancel).setOnClickListener((v) -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dg_fw_upgrade_cancel_disclaimer)
                    .setCancelable(false)
                    .setTitle(R.string.cf_device_reboot)
                    .setPositiveButton(R.string.button_yes, (dialogInterface, i) -> {

                        // Cancel resets the manager and goes to Main at once, without waiting for
                        // any status from the device.
                        UCFDeviceFwUpgradeManager.getInstance().reset();
                        Toast.makeText(getApplicationContext(), R.string.to_fw_upgrade_cancelled, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplicationContext(), Main.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    })
                    .setNegativeButton(R.string.button_no, null);
            builder.create().show();
        });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The listener is added before the status request so the reply is delivered here.
        // evaluateFwUpgradeStatus then draws the status the manager already holds.
        UCFDeviceFwUpgradeManager.getInstance().addListener(this);

        UCFDeviceFwUpgradeManager.getInstance().requestFwUpgradeStatus();

        evaluateFwUpgradeStatus();
    }

    /**
     * Swaps stop for start. It re-enables start in case it was disabled earlier.
     */
    private void showStart() {

        tvStop.setVisibility(View.GONE);
        tvStart.setEnabled(true);
        tvStart.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps start for stop and re-enables stop, which DOWNLOADED and UPDATING disable again
     * afterwards.
     */
    private void showStop() {

        tvStart.setVisibility(View.GONE);
        tvStop.setEnabled(true);
        tvStop.setVisibility(View.VISIBLE);
    }

    private void startFwUpgradeStartingTimer() {

        // Any earlier timeout is cancelled first, so repeated start taps leave only one pending. A
        // cancelled java.util.Timer cannot be reused, hence the new Timer below.
        stopFwUpgradeStartingTimer();

        fwUpgradeStartingTimer = new Timer();
        fwUpgradeStartingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own background thread, so the dialog work is
                // handed to the UI thread.
                UIThreadDispatcher.dispatch(new Runnable() {

                    @Override
                    public void run() {

                        Log.d("[FirmwareUpgradeExecution] Unable to start fw upgrade");

                        UCFProgressDialog.getInstance().dismiss();

                        // If another alert is already open, the timeout only dismisses the
                        // progress dialog.
                        if (!alertShown) {

                            alertShown = true;

                            new AlertDialog.Builder(FirmwareUpgradeExecution.this)
                                    .setMessage(R.string.error_device_not_reachable)
                                    .setTitle(getString(R.string.error))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
                                        // Resets the manager before leaving, so FirmwareUpgrade
                                        // will not see a running upgrade and redirect here again.
                                        // alertShown is cleared because this instance is not
                                        // finished.
                                        UCFDeviceFwUpgradeManager.getInstance().reset();
                                        Intent intent = new Intent(getApplicationContext(), Main.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        alertShown = false;
                                    })
                                    .create()
                                    .show();
                        }
                    }
                });
            }
        }, FW_UPGRADE_START_WAITING_TIME * 1000L);
    }

    void stopFwUpgradeStartingTimer() {

        // Nothing to do before the first start. cancel stops the pending task and purge drops
        // cancelled tasks from the timer's queue.
        if (fwUpgradeStartingTimer != null) {
            fwUpgradeStartingTimer.cancel();
            fwUpgradeStartingTimer.purge();
        }
    }

    @Override
    public void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status status) {

        evaluateFwUpgradeStatus();
    }

    @Override
    public void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus deviceStatus) {

        evaluateFwUpgradeStatus();
    }

    private void evaluateFwUpgradeStatus() {

        // The screen follows the device-side firmware status; any value not listed leaves the
        // screen as it is.
        switch (UCFDeviceFwUpgradeManager.getInstance().getDeviceFwStatus()) {

            case STARTING:

                // STARTING shows the device responded, so the timeout is cancelled and progress
                // begins at 0.
                stopFwUpgradeStartingTimer();

                UCFProgressDialog.getInstance().dismiss();

                showStop();

                tvUpgradeProgress.setVisibility(View.VISIBLE);
                tvUpgradeProgress.setText(String.format(getString(R.string.cf_fw_upgrade_download_progress), String.valueOf(0)));
                break;

            case DOWNLOADING:

                showStop();

                tvUpgradeProgress.setVisibility(View.VISIBLE);
                // The cast truncates the manager's progress, so 42.9 is shown as 42.
                tvUpgradeProgress.setText(String.format(getString(R.string.cf_fw_upgrade_download_progress), String.valueOf((int)UCFDeviceFwUpgradeManager.getInstance().getDownloadProgress())));
                break;

            // DOWNLOADED falls through to UPDATING: both show the stop button but disable it, with
            // an updating message instead of a percentage.
            case DOWNLOADED:

            case UPDATING:

                UCFProgressDialog.getInstance().dismiss();

                showStop();

                tvStop.setEnabled(false);

                tvUpgradeProgress.setVisibility(View.VISIBLE);
                tvUpgradeProgress.setText(R.string.cf_fw_upgrade_updating);
                break;

            case STOPPING:

                // Only the progress dialog is shown; the buttons keep their current state until
                // STOPPED arrives.
                UCFProgressDialog.getInstance().show(this);
                break;

            // STOPPED, COMPLETED, REBOOTING and ERROR each end the flow. Confirming the alert
            // resets the manager and returns to Main.
            case STOPPED:

                UCFProgressDialog.getInstance().dismiss();
                showStart();
                tvUpgradeProgress.setVisibility(View.GONE);
                if (!alertShown) {

                    alertShown = true;

                    new AlertDialog.Builder(FirmwareUpgradeExecution.this)
                            .setMessage(R.string.to_fw_upgrade_stopped_successfully)
                            .setTitle(getString(R.string.cf_info))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
                                UCFDeviceFwUpgradeManager.getInstance().reset();
                                Intent intent = new Intent(getApplicationContext(), Main.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                alertShown = false;
                            })
                            .create()
                            .show();
                }
                break;

            // Same ending as STOPPED, with the update-succeeded message.
            case COMPLETED:

                UCFProgressDialog.getInstance().dismiss();
                showStart();
                tvUpgradeProgress.setVisibility(View.GONE);
                if (!alertShown) {

                    alertShown = true;

                    new AlertDialog.Builder(FirmwareUpgradeExecution.this)
                            .setMessage(R.string.dg_device_updated_successfully)
                            .setTitle(getString(R.string.cf_info))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
                                UCFDeviceFwUpgradeManager.getInstance().reset();
                                Intent intent = new Intent(getApplicationContext(), Main.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                alertShown = false;
                            })
                            .create()
                            .show();
                }
                break;

            // Unlike the other final states, REBOOTING leaves the start and stop buttons as they
            // are.
            case REBOOTING:

                UCFProgressDialog.getInstance().dismiss();
                tvUpgradeProgress.setVisibility(View.GONE);
                if (!alertShown) {

                    alertShown = true;

                    new AlertDialog.Builder(FirmwareUpgradeExecution.this)
                            .setMessage(R.string.dg_device_is_rebooting)
                            .setTitle(getString(R.string.cf_info))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
                                UCFDeviceFwUpgradeManager.getInstance().reset();
                                Intent intent = new Intent(getApplicationContext(), Main.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                alertShown = false;
                            })
                            .create()
                            .show();
                }
                break;

            case ERROR:

                UCFProgressDialog.getInstance().dismiss();
                showStart();
                tvUpgradeProgress.setVisibility(View.GONE);
                // The error alert needs the manager's overall status to be ERROR as well. A
                // device-side ERROR alone only restores the start button and hides progress.
                if (UCFDeviceFwUpgradeManager.getInstance().getStatus() == UCFDeviceFwUpgradeManager.Status.ERROR && !alertShown)
                {
                    alertShown = true;

                    new AlertDialog.Builder(FirmwareUpgradeExecution.this)
                            .setMessage(R.string.dg_fw_ugrade_error)
                            .setTitle(getString(R.string.error))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
                                UCFDeviceFwUpgradeManager.getInstance().reset();
                                Intent intent = new Intent(getApplicationContext(), Main.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                alertShown = false;
                            })
                            .create()
                            .show();
                }
                break;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Pairs with addListener in onResume so a paused screen gets no callbacks. The timeout is
        // dropped too, and onResume does not re-arm it.
        UCFDeviceFwUpgradeManager.getInstance().removeListener(this);

        stopFwUpgradeStartingTimer();
    }
}
