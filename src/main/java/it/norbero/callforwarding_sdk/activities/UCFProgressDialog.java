/*
 * Process-wide singleton that shows one non-cancelable progress dialog at a time, attached to the
 * activity passed to show. Every show call, including one made while a dialog is already up,
 * restarts a 15-second timer. The timer's task dismisses the dialog on the UI thread, so the
 * dialog closes 15 s after the most recent show call unless it is dismissed earlier.
 */
package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.app.ProgressDialog;

import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;

import java.util.Timer;
import java.util.TimerTask;

public class UCFProgressDialog {
    private ProgressDialog progressDialog;
    private Timer timer;

    private static UCFProgressDialog mInstance;
    public static synchronized UCFProgressDialog getInstance()
    {
        if (mInstance == null)  	mInstance = new UCFProgressDialog();

        return mInstance;
    }

    public void show(Activity activity){
        // A dialog already on screen keeps its text; only its timeout is restarted.
        if(isShowing()){
            startTimer();
            return;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setMessage(activity.getString(R.string.cf_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        startTimer();
    }

    public void show(Activity activity, String message){
        if(isShowing()){
            startTimer();
            return;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();

        startTimer();
    }

    public void show(Activity activity, String title, String message){
        if(isShowing()){
            startTimer();
            return;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();

        startTimer();
    }

    public boolean isShowing(){
        // A dialog whose owner activity is finishing counts as not showing, so the next show
        // builds a new dialog for the new activity.
        Activity activity = progressDialog == null ? null : progressDialog.getOwnerActivity();
        return progressDialog != null &&
                progressDialog.isShowing() &&
                activity != null &&
                !activity.isFinishing();
    }

    public void dismiss(){
        // Does nothing when isShowing is false, so a second dismiss, or a dismiss with no dialog,
        // has no effect.
        if(isShowing()) {
            stopTimer();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void startTimer(){
        stopTimer();
        timer = new Timer();
        // Cancelling the previous timer first keeps only one pending timeout; a cancelled Timer
        // cannot be scheduled again, hence the new instance.
        timer.schedule(createTimerTask(), 15000);
    }

    private void stopTimer(){
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    private TimerTask createTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the dismiss is handed to the UI
                // thread.
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        };
    }
}
