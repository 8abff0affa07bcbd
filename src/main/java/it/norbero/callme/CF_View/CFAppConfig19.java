/*
 * Same two settings as CFAppConfig, but built from the platform Switch and the cf_app_config19
 * layout; CFWizardConfig opens this screen below Lollipop. Listeners are attached before the
 * stored values are loaded into the switches.
 */
package it.norbero.callme.CF_View;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callme.R;

public class CFAppConfig19 extends UCFBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_app_config19);

        Switch switchOff = (Switch) findViewById(R.id.switch_off);
        final Switch switchWifi = (Switch) findViewById(R.id.switch_wifionly);

        switchOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch means incoming calls are allowed, while UCFCustoms stores a disable
                // flag, hence the inversion. Switching it off also disables the Wi-Fi switch.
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
        // Needed because no listener runs when setChecked leaves the state unchanged.
        switchWifi.setEnabled(switchOff.isChecked());
    }
}
