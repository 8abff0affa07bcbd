/*
 * Lets the user choose a wired or wireless link and, for wireless, either a network from the
 * scanned lists held by the UCFConfiguration singleton or a hand-typed SSID, encryption and
 * password. The singleton's SSID, key and quality lists are read by the same position, so one
 * spinner position indexes all three. onCreate attaches the listeners before applying the saved
 * configuration, so the initial setChecked calls run them whenever they change a box. The next
 * button writes the choices back into the singleton and opens the following wizard step by class
 * name. A RESULT_OK coming back closes this step as well.
 */
package it.norbero.callme.CF_View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callme.R;

import java.util.ArrayList;
import java.util.List;

public class CFWizardStep4 extends UCFBaseActivity {

    /**
     * Its adapter is swapped between the scan list, an empty list and null by the radio and
     * advanced listeners, so its selected position can be -1.
     */
    private Spinner wifiSpin;
    /**
     * When checked, the SSID, encryption and password come from the ll_advanced panel instead of
     * the spinner.
     */
    private CheckBox cbAdvanced;
    private RadioButton wifi;
    private EditText ssid;
    private EditText pwd;
    private Spinner encryption;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step4);

        // init only attaches the next-button listener, which reads the view fields when clicked,
        // so it can run before they are assigned below.
        init();
        wifiSpin = (Spinner) findViewById(R.id.spinner_wifi);
        cbAdvanced = (CheckBox) findViewById(R.id.cb_advanced);
        wifi = (RadioButton) findViewById(R.id.radio_wifi);
        ssid = (EditText) findViewById(R.id.edit_ssid);
        pwd = (EditText) findViewById(R.id.edit_password);
        encryption = (Spinner) findViewById(R.id.spinner_encryption);
        final View llWifi = findViewById(R.id.ll_wifi);
        final RadioButton eth= (RadioButton)findViewById(R.id.radio_wired);
        // Built once over the singleton's SSID list and reattached each time the spinner returns
        // to list mode.
        final WifiArrayAdapter adapter = new WifiArrayAdapter(this,UCFConfiguration.getInstance().getWifissidlist());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two radio buttons are kept exclusive by hand: checking wifi unchecks wired
                // and the reverse.
                eth.setChecked(!isChecked);
                // INVISIBLE rather than GONE keeps the wifi panel's space in the layout.
                llWifi.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                if (isChecked) {
                    // The spinner is usable only when the SSID is not being typed by hand.
                    wifiSpin.setEnabled(!cbAdvanced.isChecked());
                    wifiSpin.setAdapter(adapter);
                    // Preselects the saved SSID when it appears in the scan list; otherwise the
                    // spinner keeps the adapter's default selection.
                    for (int pos = 0; pos < UCFConfiguration.getInstance().getWifissidlist().size(); pos++)
                        if (UCFConfiguration.getInstance().getWifissidlist().get(pos).equals(UCFConfiguration.getInstance().getWifissid())) {
                            wifiSpin.setSelection(pos);
                            break;
                        }
                } else {
                    // Switching to wired clears the password, leaves advanced mode and empties the
                    // spinner.
                    pwd.setText("");
                    cbAdvanced.setChecked(false);
                    wifiSpin.setAdapter(new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, new ArrayList<String>()));
                }
                if (!isChecked) {
                    // Hides any keyboard left open by the password field once wired is chosen.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pwd.getWindowToken(), 0);
                }
            }
        });
        cbAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on advanced mode forces wifi on, which runs the wifi listener first.
                if (isChecked) wifi.setChecked(true);
                findViewById(R.id.ll_advanced).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Enabled only for wifi outside advanced mode, e.g. wifi on and advanced off gives
                // an enabled spinner.
                wifiSpin.setEnabled(wifi.isChecked() && !isChecked);
                if (wifi.isChecked() && !isChecked) {
                    wifiSpin.setAdapter(adapter);
                    for (int pos = 0; pos < UCFConfiguration.getInstance().getWifissidlist().size(); pos++)
                        if (UCFConfiguration.getInstance().getWifissidlist().get(pos).equals(UCFConfiguration.getInstance().getWifissid())) {
                            wifiSpin.setSelection(pos);
                            break;
                        }
                } else {
                    // With advanced on or wifi off the spinner has no adapter, so no scanned
                    // network is chosen.
                    wifiSpin.setAdapter(null);
                }
            }
        });
        // A one-element array acts as a mutable holder the anonymous listener can update.
        final Object[] oldSelection = new Object[1];
        wifiSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Compares references: the first selection only records the item, so a prefilled
                // password survives opening the screen, while picking a different network later
                // clears it.
                if(adapterView.getSelectedItem() != oldSelection[0]) {
                    if (oldSelection[0] != null) {
                        pwd.setText("");
                    }
                    oldSelection[0] = adapterView.getSelectedItem();
                }
                // The key list is indexed by the same position as the SSID list.
                String encrypt = UCFConfiguration.getInstance().getWifikeylist().get(position);
                String[] encryptValues = getResources().getStringArray(R.array.wifi_encryption);
                for (int j = 0; j < encryptValues.length; j++) {
                    String enc = encryptValues[j];
                    // The first encryption entry is matched as the empty string, the form the next
                    // button stores it in.
                    if (j == 0) enc = "";
                    if (encrypt.equals(enc)) {
                        encryption.setSelection(j);
                        break;
                    }
                }
                // Warns about weak signal: a quality of "25" shows the dialog, "31" does not. The
                // value must parse as an integer.
                if(Integer.parseInt(UCFConfiguration.getInstance().getWifiqualitylist().get(wifiSpin.getSelectedItemPosition())) < 31){
                    new AlertDialog.Builder(CFWizardStep4.this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.cf_alert_wifi_power)).setPositiveButton("OK",null).create().show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        eth.setChecked(UCFConfiguration.getInstance().isEth());
        wifi.setChecked(!UCFConfiguration.getInstance().isEth());
        llWifi.setVisibility(UCFConfiguration.getInstance().isEth() ? View.INVISIBLE : View.VISIBLE);
        // Advanced mode starts on only for a saved wireless SSID that is non-empty and absent from
        // the scan list, i.e. one typed by hand earlier.
        cbAdvanced.setChecked(UCFConfiguration.getInstance().isEth() || UCFConfiguration.getInstance().getWifissid().equals("") || UCFConfiguration.getInstance().getWifissidlist().contains(UCFConfiguration.getInstance().getWifissid()) ? false : true);
        findViewById(R.id.ll_advanced).setVisibility(!cbAdvanced.isChecked() ? View.GONE : View.VISIBLE);
        // The manual fields are prefilled from the saved values even when the SSID came from the
        // list.
        if(!UCFConfiguration.getInstance().isEth()) {
            ssid.setText(UCFConfiguration.getInstance().getWifissid());
            pwd.setText(UCFConfiguration.getInstance().getWifipassword());
            // Here the saved key is compared with the array entries exactly as stored, with no
            // empty-string mapping.
            String encryption_types[] = getResources().getStringArray(R.array.wifi_encryption);
            for (int pos = 0; pos < encryption_types.length; pos++)
                if (encryption_types[pos].equals(UCFConfiguration.getInstance().getWifikey())) {
                    encryption.setSelection(pos);
                    break;
                }
        }
    }

    private void init(){
        // The step number is the last digit of the class name
        String className = this.getClass().getName();
        // For CFWizardStep4 the last character gives 4.
        final int stepNumber = Integer.parseInt(className.substring(className.length() - 1));
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wired flag is saved before any validation, so a rejected click below has
                // already updated it.
                UCFConfiguration.getInstance().setEth(!wifi.isChecked());
                if(wifi.isChecked()) {
                    if(cbAdvanced.isChecked()){
                        // An empty hand-typed SSID shows a toast and stays on this step.
                        if(ssid.getText().toString().equals("")){
                            Toast.makeText(getApplicationContext(),R.string.cf_insert_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        UCFConfiguration.getInstance().setWifissid(ssid.getText().toString());
                        UCFConfiguration.getInstance().setWifikey(encryption.getSelectedItem().toString());
                    }else {
                        // Position is -1 when the spinner has no selection, e.g. an empty scan
                        // list.
                        int pos = wifiSpin.getSelectedItemPosition();
                        if(pos < 0){
                            Toast.makeText(getApplicationContext(),R.string.cf_select_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        UCFConfiguration.getInstance().setWifissid(UCFConfiguration.getInstance().getWifissidlist().get(pos));
                        UCFConfiguration.getInstance().setWifikey(UCFConfiguration.getInstance().getWifikeylist().get(pos));
                    }
                    // The password is saved for both the manual and list paths, but not for wired.
                    UCFConfiguration.getInstance().setWifipassword(pwd.getText().toString());
                }
                // Runs on every click, including wired, on whatever key is stored: the first
                // encryption entry is stored as "", and the fourth is replaced by the third.
                if(UCFConfiguration.getInstance().getWifikey().equals(getResources().getStringArray(R.array.wifi_encryption)[0]))
                    UCFConfiguration.getInstance().setWifikey("");
                else if(UCFConfiguration.getInstance().getWifikey().equals(getResources().getStringArray(R.array.wifi_encryption)[3]))
                    UCFConfiguration.getInstance().setWifikey(getResources().getStringArray(R.array.wifi_encryption)[2]);
                Intent i =  new Intent();
                try {
                    // Step 4 normally opens step 5.
                    Class nextStep = Class.forName("it.norbero.callme.CF_View.CFWizardStep" + (stepNumber+1));
                    if(UCFConfiguration.getInstance().isEth())
                        nextStep = Class.forName("it.norbero.callme.CF_View.CFWizardStep" + (stepNumber + 2));
                    i.setClass(getApplicationContext(), nextStep);
                    // onActivityResult ignores this request code and checks only the result code.
                    startActivityForResult(i, 678);
                } catch (ClassNotFoundException e) {
                    // A missing step class only logs the stack trace, and the user stays on this
                    // screen.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing RESULT_OK back and finishing lets a finished wizard unwind every step that does
        // the same.
        if(resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Adds a signal-strength icon to each dropdown row, read from the quality list at the row's
     * position.
     */
    private class WifiArrayAdapter extends ArrayAdapter{
        WifiArrayAdapter(Context context, List ssidList){
            super(context,android.R.layout.simple_spinner_item,ssidList);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // The dropdown resource set in onCreate is a platform CheckedTextView layout, which
            // the cast below relies on.
            View view = super.getDropDownView(position, convertView, parent);

            int quality = Integer.parseInt(UCFConfiguration.getInstance().getWifiqualitylist().get(position));
            Drawable tv;
            // Icon bands: below 8 bad, 8–29 low, 30–49 medium, 50 and above high; e.g. 29 gives
            // low and 30 gives medium.
            if(quality < 8) {
                // Above API 21 the enclosing activity's getDrawable is used; otherwise the older
                // Resources.getDrawable.
                if (Build.VERSION.SDK_INT > 21) {
                    tv = getDrawable(R.drawable.wifi_bad);
                } else {
                    tv = getResources().getDrawable(R.drawable.wifi_bad);
                }
            }else if(quality < 30){
                if (Build.VERSION.SDK_INT > 21) {
                    tv = getDrawable(R.drawable.wifi_low);
                } else {
                    tv = getResources().getDrawable(R.drawable.wifi_low);
                }
            }else if(quality < 50){
                if (Build.VERSION.SDK_INT > 21) {
                    tv = getDrawable(R.drawable.wifi_medium);
                } else {
                    tv = getResources().getDrawable(R.drawable.wifi_medium);
                }
            }else{
                if (Build.VERSION.SDK_INT > 21) {
                    tv = getDrawable(R.drawable.wifi_high);
                } else {
                    tv = getResources().getDrawable(R.drawable.wifi_high);
                }
            }
            ((CheckedTextView)view).setCompoundDrawablesWithIntrinsicBounds( null, null, tv,null );
            return view;
        }

    }
}
