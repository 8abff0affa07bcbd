/*
 * Entry activity that shows the launcher layout, sets Login.shallConsiderMaxDisclaimer, and locks
 * sensor-landscape orientation when Compatibility.isDeviceMax() is true.
 */
package it.norbero.callforwarding_app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_sdk.activities.UCFLauncherActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;

public class Launcher extends UCFLauncherActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_launcher);

        Login.shallConsiderMaxDisclaimer = true;

        if(Compatibility.isDeviceMax())
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // The superclass onCreate is called last, after the layout, the flag and the orientation
        // are set.
        super.onCreate(savedInstanceState);
    }
}
