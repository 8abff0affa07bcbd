/*
 * Entry screen that makes sure UCFAppService is running before moving on. If the service is
 * already ready, it forwards at once. Otherwise it starts the service and a background thread
 * polls until the service is ready and, with auto-login enabled, the cloud account is logged in.
 * The thread then posts onServiceReady back to the main thread, which opens the configured next
 * screen and closes this one.
 */
package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public abstract class UCFLauncherActivity extends Activity {
	/**
	 * Created in onCreate on the main thread, so the Runnable posted from ServiceWaitThread runs
	 * there.
	 */
	private Handler mHandler;
	private ServiceWaitThread mThread;
    private int waitingForReadyTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();

		if (UCFAppService.isReady()) {
			onServiceReady();
		} else {
            UCFAppService.setLaunchedFromApp();

			Log.i("[UCFLauncherActivity onCreate] Service is not active! Starting it...");
			Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, UCFAppService.class);

			// To start a foreground service we should use this statement
			// Else we will get an IllegalStateException
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}

			mThread = new ServiceWaitThread();
			mThread.start();
		}
	}

	protected void onServiceReady() {
		final Class<?> nextActivity = UCFCustoms.getActivityToLaunchOnNotificationTapped(this);
		// The data URI of the launching intent is passed on to the next screen.
		startActivity(new Intent().setClass(this, nextActivity).setData(getIntent().getData()));
		finish();
	}

    private boolean checkDone() {
        if (!UCFAppService.isReady())
            return false;
        else {
            Log.d("[UCFLauncherActivity] ", "Check for service ready OK");
        }

        // Without auto-login, only the service has to be ready; with it, the wait also covers the
        // cloud login.
        boolean autoLogin = UCFCustoms.getAutoLogin(this);
        if (autoLogin) {
            if(!UCFCloudManager.isLoggedIn()) {
                return false;
            } else {
                Log.d("[UCFLauncherActivity] ", "Check for login OK");
            }
        } else {
            Log.d("[UCFLauncherActivity] ", "Cloud account not stored");
        }

        return true;
    }

	private class ServiceWaitThread extends Thread {
		@Override
		public void run() {
			// Timing: the first sleep is 3000 ms and later ones are 1000 ms, so the counter goes
			// 3000, 4000 … 10000. After eight sleeps the next failed check breaks out, and
			// onServiceReady runs anyway after about 10 s.
			while (!checkDone()) {
                if (waitingForReadyTime >= 10000) { // Wait 10s maximum
                    break;
                }

                try {
                    // First wait is longer, then poll every second
                    if (waitingForReadyTime > 0) {
                        waitingForReadyTime += 1000;
                        sleep(1000);
                    } else {
                        waitingForReadyTime += 3000;
                        sleep(3000);
                    }
					Log.d("[UCFLauncherActivity] ", "Check done (elapsed time: ", waitingForReadyTime, " ms)");
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}

			waitingForReadyTime = 0;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	};
}
