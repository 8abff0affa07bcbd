/*
 * Shows two app options backed by the UCFCustoms singleton, and a button that opens the advanced
 * screen. The first switch shows the inverse of the incoming-disable flag, and the Wi-Fi-only
 * switch can be used only while the first switch is on. The listeners are attached before the
 * saved values are loaded, so loading a value that differs from the unchecked default runs a
 * listener that writes the same value back.
 */
package it.norbero.callforwarding_app.settings.appconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

public class AppConfiguration extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_configuration);

        final SwitchCompat switch_off = findViewById(R.id.switch_off);

        final SwitchCompat switch_wifionly = findViewById(R.id.switch_wifionly);

        switch_off.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                switch_wifionly.setEnabled(isChecked);
                // The switch is inverted: checked means incoming is not disabled.
                UCFCustoms.getInstance().setIncomingDisable(!isChecked);
            }
        });

        switch_wifionly.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UCFCustoms.getInstance().setWifiOnly(isChecked);
            }
        });

        switch_off.setChecked(!UCFCustoms.getInstance().getIncomingDisable());
        switch_wifionly.setChecked(UCFCustoms.getInstance().getWifiOnly());
        // This explicit call is needed because setChecked fires the listener only when the state
        // changes. If incoming stays disabled, switch_off remains unchecked, its listener never
        // runs, and the Wi-Fi-only switch would otherwise stay enabled.
        switch_wifionly.setEnabled(switch_off.isChecked());

        TextView advanced_button = findViewById(R.id.advanced_button);

        final Intent intent = new Intent(getApplicationContext(), AppConfigurationAdvanced.class);

        advanced_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // This class defines no onActivityResult, so the result is left to the base
                // activity.
                startActivityForResult(intent, 1600);

            }
        });

    }
}
