/*
 * Invisible screen that wakes the device: it shows over the lock screen, turns the screen on, asks
 * to dismiss the keyguard and keeps the screen on. It then closes itself after 5 seconds through a
 * timer whose task finishes it on the UI thread. When reopened from the recent-apps list, it opens
 * the configured notification-tapped screen instead and skips the wake-up and the timer.
 */
package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

public class UCFTransparentActivity extends Activity {
    Timer finishTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The system sets FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY when the user relaunches the task
        // from recents.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0){
            Log.d("[UCFTransparentActivity] Activity launched from history");
            Intent intent = new Intent(this, UCFCustoms.getActivityToLaunchOnNotificationTapped(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            return;
        }

        // From API 27, the activity methods take over from the window flags for showing when
        // locked and turning the screen on; earlier versions use the flags alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // With a null callback, the outcome of the keyguard dismissal request is not observed.
            keyguardManager.requestDismissKeyguard(this, null);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(
                      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        if(finishTimer != null) {
            finishTimer.cancel();
            finishTimer.purge();
        }

        finishTimer = new Timer();
        finishTimer.schedule(createTimerTask(), 5000);
    }

    private TimerTask createTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread; finish is dispatched to the UI thread.
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here stops the pending task from calling finish after the activity is gone,
        // including when the screen closes before the 5 s expire.
        if(finishTimer != null) {
            finishTimer.cancel();
            finishTimer.purge();
        }
    }
}
