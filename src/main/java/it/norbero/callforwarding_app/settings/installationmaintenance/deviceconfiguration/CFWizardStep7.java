/*
 * Lets the user pick a wired or Wi-Fi link for the device and, for Wi-Fi, the network, encryption
 * and password. The scanned networks come from three parallel lists in the shared UCFConfiguration
 * (SSIDs, keys and quality strings), all indexed by the same spinner position. An advanced mode
 * replaces the spinner with a typed SSID and a chosen encryption. The listeners are installed
 * before the initial radio and checkbox states are set, so setting those states runs the same
 * show, hide and fill logic as a user tap. Next writes the choice back into UCFConfiguration,
 * normalizes the key and opens the step the device picks from the isEth flag.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.UCFDevice7540X;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import java.util.ArrayList;
import java.util.List;

public class CFWizardStep7 extends CDeviceConfigurationWizardBase {

    /**
     * The SSID and encryption fields are read only in advanced mode; the password field is used
     * for both Wi-Fi modes.
     */
    private EditText ssid, pwd;
    private Spinner encryption, wifiSpin;
    private CheckBox cbAdvanced;
    private  RadioButton wifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step7);

        setPageInfo(EDviceConfigurationStep.choose_connection_type,getClass().getName());

        // init can run before these fields are assigned because its click listener reads them only
        // when tapped, after onCreate has finished.
        init();

        wifiSpin = findViewById(R.id.spinner_wifi);
        cbAdvanced = findViewById(R.id.cb_advanced);
        wifi = findViewById(R.id.radio_wifi);
        ssid = findViewById(R.id.edit_ssid);
        pwd = findViewById(R.id.edit_password);
        encryption = findViewById(R.id.spinner_encryption);


        CheckBox cb = findViewById(R.id.cb_show_password);
        cb.setOnCheckedChangeListener((compoundButton, b) -> {
            // A null transformation shows the password as plain text; a new
            // PasswordTransformationMethod masks it again.
            pwd.setTransformationMethod(b ? null : new PasswordTransformationMethod());
        });

        View ll = findViewById(R.id.ll_wifi);
        RadioButton wired = findViewById(R.id.radio_wired);

        // For Wi-Fi-only models the wired option is hidden, so the user cannot choose it.
        if (InstallationMaintenance.getDevice() != null &&
                InstallationMaintenance.getDevice().isWifiOnly(UCFConfiguration.getInstance().getModel())) {
            wired.setVisibility(View.GONE);
        }

        // The adapter is built once and reattached each time Wi-Fi or simple mode is re-entered,
        // so the scanned list is not rebuilt.
        WifiArrayAdapter wifiArrayAdapter = new WifiArrayAdapter(this, UCFConfiguration.getInstance().getWifissidlist());
        wifiArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);


        wifi.setOnCheckedChangeListener((compoundButton, b) ->
        {
            // The two radios are kept exclusive by hand: checking Wi-Fi clears wired, and
            // unchecking it checks wired.
            wired.setChecked(!b);

            ll.setVisibility(b ? View.VISIBLE : View.INVISIBLE);

            if(b) {
                // The spinner stays disabled while advanced mode is on, because the typed SSID is
                // used instead.
                wifiSpin.setEnabled(!cbAdvanced.isChecked());
                wifiSpin.setAdapter(wifiArrayAdapter);
                // Preselects the stored SSID; if it is not in the scan list, the spinner keeps its
                // default selection.
                for(int i = 0; i < UCFConfiguration.getInstance().getWifissidlist().size(); i++) {
                    if (UCFConfiguration.getInstance().getWifissidlist().get(i).equals(UCFConfiguration.getInstance().getWifissid())) {
                        wifiSpin.setSelection(i);
                        break;
                    }
                }
            } else {
                //Reset delle stringhe wifi
                pwd.setText("");
                cbAdvanced.setChecked(false);
                // An empty adapter leaves no network selected while wired is chosen.
                wifiSpin.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, new ArrayList()));
            }

            //Hide keyboard
            if (!b) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pwd.getWindowToken(), 0);
            }
        });

        cbAdvanced.setOnCheckedChangeListener((compoundButton, b) ->
        {
            // Turning advanced on forces Wi-Fi on; that runs the Wi-Fi listener, which disables
            // the spinner because advanced is already checked.
            if(b) wifi.setChecked(true);

            findViewById(R.id.ll_advanced).setVisibility(b ? View.VISIBLE : View.GONE);

            // The spinner is enabled only for Wi-Fi with advanced off; for example, Wi-Fi on with
            // advanced on gives false.
            wifiSpin.setEnabled(!wifi.isChecked() || b ? false : true);

            if (wifi.isChecked() && !b){
                wifiSpin.setAdapter(wifiArrayAdapter);
                for(int i = 0; i < UCFConfiguration.getInstance().getWifissidlist().size(); i++) {
                    if (UCFConfiguration.getInstance().getWifissidlist().get(i).equals(UCFConfiguration.getInstance().getWifissid())) {
                        wifiSpin.setSelection(i);
                        break;
                    }
                }

            } else {
                // With no adapter the spinner has no selection, so its selected position is
                // invalid, which the next button reports as a missing network.
                wifiSpin.setAdapter(null);
            }
        });

        wifiSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A one-element array lets the anonymous listener keep the last selected item between
            // calls.
            private Object[] oldSelection = new Object[]{null};

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getSelectedItem() != oldSelection[0]) {
                    // The first selection keeps the pre-filled password; only a later switch to a
                    // different network clears it.
                    if (oldSelection[0] != null) {
                        pwd.setText("");
                    }
                    //update old selector
                    oldSelection[0] = parent.getSelectedItem();
                }


                // The key comes from the list parallel to the SSIDs, and the encryption spinner is
                // moved to the first entry that matches it; with no match its selection is
                // unchanged.
                String key = UCFConfiguration.getInstance().getWifikeylist().get(position);
                int p = 0;
                for (String e : getResources().getStringArray(R.array.wifi_encryption)) {
                    //La prima voce (nessuna cifratura) corrisponde a NONE per il 7540X, a stringa vuota altrimenti
                    if(p==0) e = InstallationMaintenance.getDevice() instanceof UCFDevice7540X ? "NONE" : "";
                    if (key.equals(e)) {
                        encryption.setSelection(p);
                        break;
                    }
                    p++;
                }

                //Controllo la potenza del segnale wifi
                if(Integer.parseInt((String) UCFConfiguration.getInstance().getWifiqualitylist().get(wifiSpin.getSelectedItemPosition())) < 31)
                {
                    new AlertDialog.Builder(CFWizardStep7.this)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.cf_alert_wifi_power))
                            .setPositiveButton(R.string.button_ok, null)
                            .create().show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // This device type always starts on Wi-Fi; the others restore the stored wired or Wi-Fi
        // choice.
        if (InstallationMaintenance.deviceType == EDeviceType.CFW_1723_98) {
            wired.setChecked(false);
            wifi.setChecked(true);
        } else {
            wired.setChecked(UCFConfiguration.getInstance().isEth());
            wifi.setChecked(!UCFConfiguration.getInstance().isEth());
        }

        ll.setVisibility(wifi.isChecked() ? View.VISIBLE : View.INVISIBLE);

        /* Default advanced options, show entire options if current ssid is unknown */
        cbAdvanced.setChecked(wifi.isChecked() &&
                !UCFConfiguration.getInstance().getWifissid().equals("") &&
                !UCFConfiguration.getInstance().getWifissidlist().contains(UCFConfiguration.getInstance().getWifissid()));
        // The advanced section is shown explicitly because the checkbox listener only runs when
        // its state actually changes.
        findViewById(R.id.ll_advanced).setVisibility(cbAdvanced.isChecked() ? View.VISIBLE : View.GONE);

        if (wifi.isChecked()) {
            ssid.setText(UCFConfiguration.getInstance().getWifissid());
            pwd.setText(UCFConfiguration.getInstance().getWifipassword());

            int p = 0;
            // Here the stored key is compared with the array entries as they are, without the
            // first-entry substitution used in the selection listener; with no match the spinner
            // keeps its selection.
            for (String e : getResources().getStringArray(R.array.wifi_encryption)) {
                if (e.equals(UCFConfiguration.getInstance().getWifikey())) {
                    encryption.setSelection(p);
                    break;
                }
                p++;
            }
        }
    }

    /**
     * Shows the scanned SSIDs and adds a signal icon to each drop-down row from the quality list
     * entry at the same position.
     */
    private class WifiArrayAdapter extends ArrayAdapter {

        WifiArrayAdapter(Context context, List objects) {
            super(context, R.layout.spinner_item, objects);
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);

            Drawable wifi = null;
            // Levels map to icons: below 8 bad, 8 to 29 low, 30 to 49 medium, 50 and above high;
            // for example, 35 gives medium.
            int level = Integer.parseInt((String) UCFConfiguration.getInstance().getWifiqualitylist().get(position));
            if (level < 8) {
                // Above API 21 the activity's own getDrawable is used; otherwise the Resources
                // version is called.
                wifi = (Build.VERSION.SDK_INT > 21) ? getDrawable(R.drawable.wifi_bad) : getResources().getDrawable(R.drawable.wifi_bad);
            } else if (level >= 8 && level < 30) {
                wifi = (Build.VERSION.SDK_INT > 21) ? getDrawable(R.drawable.wifi_low) : getResources().getDrawable(R.drawable.wifi_low);
            } else if (level >= 30 && level < 50) {
                wifi = (Build.VERSION.SDK_INT > 21) ? getDrawable(R.drawable.wifi_medium) : getResources().getDrawable(R.drawable.wifi_medium);
            } else if (level >= 50) {
                wifi = (Build.VERSION.SDK_INT > 21) ? getDrawable(R.drawable.wifi_high) : getResources().getDrawable(R.drawable.wifi_high);
            }
            TextView myReturn = (TextView) v;
            myReturn.setCompoundDrawablesWithIntrinsicBounds(null, null, wifi, null);
            // Each row is 40 dp high, converted to pixels, with 30 px of left padding.
            myReturn.setHeight((int) UCFUtils.convertDpToPixel(40, CFWizardStep7.this));
            myReturn.setPadding(30, 0, 0, 0);
            myReturn.setGravity(Gravity.CENTER_VERTICAL);

            return v;
        }
    }

    private void init() {

        findViewById(R.id.next_button).setOnClickListener((View v) -> {
            // The wired flag is saved on every tap; the SSID, key and password are written only
            // for Wi-Fi, so a wired choice leaves the previous Wi-Fi values in place.
            UCFConfiguration.getInstance().setEth(!wifi.isChecked());

            if (wifi.isChecked()) {
                if (cbAdvanced.isChecked()) {
                    if (ssid.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), R.string.cf_insert_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    UCFConfiguration.getInstance().setWifissid(ssid.getText().toString());
                    // In advanced mode the key is the displayed text of the chosen encryption
                    // entry, which the mapping below may replace.
                    UCFConfiguration.getInstance().setWifikey(encryption.getSelectedItem().toString());
                }
                else {
                    //Prendo un indice
                    int ssidIndex = wifiSpin.getSelectedItemPosition();
                    if (ssidIndex < 0) {
                        Toast.makeText(getApplicationContext(), R.string.cf_select_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Simple mode takes the SSID and key from the same index of the parallel
                    // lists.
                    UCFConfiguration.getInstance().setWifissid(UCFConfiguration.getInstance().getWifissidlist().get(ssidIndex));
                    UCFConfiguration.getInstance().setWifikey(UCFConfiguration.getInstance().getWifikeylist().get(ssidIndex));
                }

                UCFConfiguration.getInstance().setWifipassword(pwd.getText().toString());
            }
            //Nessuna cifratura: per il 7540X si invia NONE, altrimenti stringa vuota
            if(UCFConfiguration.getInstance().getWifikey().equals(getResources().getStringArray(R.array.wifi_encryption)[0])) {
                if (InstallationMaintenance.getDevice() instanceof UCFDevice7540X)
                    UCFConfiguration.getInstance().setWifikey("NONE");
                else
                    UCFConfiguration.getInstance().setWifikey("");
            }
            //WPA/WPA2 viene inviato come WPA
            else if(UCFConfiguration.getInstance().getWifikey().equals(getResources().getStringArray(R.array.wifi_encryption)[3]))
                UCFConfiguration.getInstance().setWifikey(getResources().getStringArray(R.array.wifi_encryption)[2]);


            Intent i= new Intent();

            try
            {
                Bundle b = new Bundle();
                // The isEth flag is passed so the device can choose a different next step for
                // wired and Wi-Fi.
                b.putBoolean("isEth",UCFConfiguration.getInstance().isEth());
                i.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page,b))));

                startActivityForResult(i, 678);
            }
            catch (ClassNotFoundException e) {
                // A class that cannot be loaded only prints the trace, but the configuration
                // changes above have already been saved.
                e.printStackTrace();
            }
        });

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK from a later step is passed back so every page of the wizard closes; any other
        // result returns the user here.
        if((resultCode == RESULT_OK)){
            setResult(RESULT_OK);
            finish();
        }
    }
}
