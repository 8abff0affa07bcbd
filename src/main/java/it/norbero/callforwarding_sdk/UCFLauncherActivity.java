package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

/**
 * Launcher Activity: starts UCFService if needed, waits until it is ready,
 * then opens the customised Activity.
 */
public abstract class UCFLauncherActivity extends Activity implements ICustomisationListener{
	
	Handler handler;
	ServiceWaitThread serviceWaitThread;

	/**
	 * This method sets the user agent, then opens the Activity given by
	 * UCFCustoms and closes this one.
	 */
	protected final void openMainActivity() {
		// With no LinphoneCore, nothing happens and this Activity stays open.
		LinphoneCore lc = UCFManager.getLinphoneCore();
		if (lc != null) {
			try {
				String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				// Falls back to versionCode when the manifest has no versionName.
				if (version == null) {
					version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
				}
				lc.setUserAgent("VendorCallForwarding-Android", version);
			} catch (PackageManager.NameNotFoundException nnfe) {
				nnfe.printStackTrace();
			}
			Intent it = new Intent().setClass(this, UCFCustoms.getCallActivityClass(this)).setData(getIntent().getData()); 
			startActivity(it);
			finish();
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int lab = UCFCustoms.getAppNameResId(this);
		
		String st = null;
		// A resource id of 0 or less means no app name was customised.
		if (lab > 0) {
			st = getResources().getString(lab);
		}
		else {
			st = "CallForwarding";
		}
			
		//Enables logging
		new Log(st + "_LOG", UCFCustoms.isLogEnabled(this));
		// Large and xlarge screens get landscape, while smaller ones are locked to portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Created on the main thread before the wait thread starts, so posted Runnables run on the
		// UI thread.
		handler = new Handler();
		//Let's see if service is running yet.
		if (UCFService.isReady()) {
			openMainActivity();
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, UCFService.class));
			//Waits in the background until the service is ready.
			serviceWaitThread = new ServiceWaitThread();
			serviceWaitThread.start();			
		}
	}

	private class ServiceWaitThread extends Thread {
		/**
		 * Polls readiness every 3 seconds. An interrupt ends the thread with a RuntimeException.
		 */
		public void run()  {
			while (!UCFService.isReady()) {
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					openMainActivity();
				}
			});
			serviceWaitThread = null;
		}
	}



}
