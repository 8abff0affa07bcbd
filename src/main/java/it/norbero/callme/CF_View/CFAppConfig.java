/*
 * Settings screen with two SwitchCompat controls bound to UCFCustoms: one allows incoming calls
 * and one limits to Wi-Fi only. The listeners are attached before the stored values are loaded, so
 * setChecked writes the same values back whenever it actually changes a switch's state.
 */
package it.norbero.callme.CF_View;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callme.R;

public class CFAppConfig extends UCFBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_app_config);

        SwitchCompat switchOff = (SwitchCompat) findViewById(R.id.switch_off);
        final SwitchCompat switchWifi = (SwitchCompat) findViewById(R.id.switch_wifionly);

        switchOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch shows incoming calls as on, while UCFCustoms stores a disable flag,
                // so the value is inverted. Turning this switch off also greys out the Wi-Fi
                // switch.
                boolean activateSwitch = !isChecked;

                switchWifi.setEnabled(!activateSwitch);
                UCFCustoms.getInstance().setIncomingDisable(activateSwitch);
            }
        });

        switchWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UCFCustoms.getInstance().setWifiOnly(isChecked);
            }
        });

        switchOff.setChecked(!UCFCustoms.getInstance().getIncomingDisable());
        switchWifi.setChecked(UCFCustoms.getInstance().getWifiOnly());
        // Sets the Wi-Fi switch's enabled state directly, because the listener does not fire when
        // setChecked leaves the state unchanged.
        switchWifi.setEnabled(switchOff.isChecked());
    }
}
