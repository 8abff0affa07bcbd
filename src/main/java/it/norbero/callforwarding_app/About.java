/*
 * Adds hidden gestures to the about screen, which also shows the app version read from the package
 * manager. Ten quick taps on the top area share the zipped logs, and a long press held for about
 * three seconds deletes the logs. Ten quick taps on the logo open a dialog that launches the log
 * viewer when the entered text equals the current cloud user's id. Both tap counters share one
 * reset timer in clearCounter, and each tap restarts it, so taps only add up while each one comes
 * within one second of the previous.
 */
package it.norbero.callforwarding_app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.logger.LogCallBack;
import it.norbero.callforwarding_sdk.logger.view.LogActivity;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.Timer;
import java.util.TimerTask;

public class About extends UCFGenericActivity {

    /**
     * Tap count toward the share-logs gesture; it is zeroed one second after the last tap on
     * either view.
     */
    private int sendLogClickCounter;
    private int showLogClickCounter;
    /**
     * Counts 200 ms ticks while the top view stays pressed; it goes back to zero after a delete or
     * when the press ends.
     */
    private int deleteLogLongClickCounter;

    /**
     * The single pending reset shared by both tap gestures; it is replaced on every tap.
     */
    Timer resetCounterTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView tv = findViewById(R.id.version);
        PackageInfo pInfo = null;
        // If the lookup fails, the version text keeps its layout value and only an error is
        // logged.
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            tv.setText(String.format(getString(R.string.version), pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e, "cannot get version name");
        }

        sendLogClickCounter = 0;
        deleteLogLongClickCounter = 0;
        showLogClickCounter = 0;

        final LinearLayout topView = findViewById(R.id.topView);
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tenth tap fires. Further taps within the window push the count past 10
                // and do nothing until the reset.
                if (++sendLogClickCounter == 10) {
                    // The zip Uri arrives through a callback and is sent with a read grant so the
                    // receiving app can open it.
                    Log.getLogZipFile(new LogCallBack() {
                        @Override
                        public void onLogZipFileGot(Uri filePath) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, filePath);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("application/zip");
                            startActivity(intent);
                        }
                    });
                }
                clearCounter();
            }
        });

        topView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Ticks start 100 ms after the long press and repeat every 200 ms. The 15th tick
                // while still pressed comes about 2.9 s in (100 + 14 × 200) and deletes the logs.
                // Counting is posted to the main looper.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (topView.isPressed()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (++deleteLogLongClickCounter % 15 == 0) {
                                        Log.deleteLogs();
                                        Toast.makeText(getApplicationContext(), "Logs cleared", Toast.LENGTH_LONG).show();
                                        t.cancel();
                                        deleteLogLongClickCounter = 0;
                                    }
                                }
                            });
                        } else {
                            // Releasing earlier stops this timer and discards the progress, so the
                            // next long press starts from zero.
                            t.cancel();
                            deleteLogLongClickCounter = 0;
                        }
                    }
                }, 100, 200);
                // Returning true consumes the long press, so no click is delivered when the finger
                // lifts.
                return true;
            }
        });

        ImageView logo = findViewById(R.id.img_norbero);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (++showLogClickCounter == 10) {
                    showLogDialog();
                }
                clearCounter();
            }
        });
    }

    /**
     * Cancels any pending reset and schedules a new one, so the counters drop to zero only after a
     * full second without a tap. The reset is handed to UIThreadDispatcher rather than run on the
     * Timer's own thread.
     */
    private void clearCounter() {
        if (resetCounterTimer != null) {
            resetCounterTimer.cancel();
            resetCounterTimer.purge();
        }
        resetCounterTimer = new Timer();
        resetCounterTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        sendLogClickCounter = 0;
                        showLogClickCounter = 0;
                    }
                });
            }
        }, 1000);
    }

    private void showLogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set up the input
        final EditText input = new EditText(this);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The viewer opens only when the typed text equals the current user's id exactly.
                // Any other input, and Cancel, just close the dialog.
                if (input.getText().toString().equals(UCFCloudManager.getInstance(About.this).getCurrentUser().getId())) {
                    startActivity(new Intent().setClass(About.this, LogActivity.class));
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        builder.show();
    }
}
