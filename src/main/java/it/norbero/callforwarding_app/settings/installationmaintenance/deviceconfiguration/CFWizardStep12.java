/*
 * Wizard page that loads the shared UCFConfiguration singleton into form controls and writes the
 * edited values back when Next is pressed. The controls cover name tags, loudspeaker volume,
 * feature switches, language and relay timings. onCreate wires the Next handler through init,
 * finds the views and fills them, and the handler reads the same fields back. Several values are
 * stored with different numbering than the widgets use: a 1-based volume and language, an inverted
 * gate switch, and timings shown as "N s" labels. Each conversion appears in both directions, and
 * after saving the device object chooses which step follows.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CFWizardStep12 extends CDeviceConfigurationWizardBase {

    private EditText edtTagName1;
    private EditText edtTagName2;
    private SeekBar sbLspVolume;

    private SwitchCompat swDdaFunction;
    private SwitchCompat swCipFunction;

    private SwitchCompat swWirelessDoorOpen;

    /**
     * Checked means the gate relay is disabled: the stored flag is the negation of this switch
     * both when loading and when saving.
     */
    private SwitchCompat swGateRelay;

    /**
     * Holds the gate timing spinner; it is shown only while the gate relay is enabled, that is
     * while swGateRelay is unchecked.
     */
    private LinearLayout lyGateRelayTiming;

    private Spinner spnLanguage;

    private Spinner spnDoorRelayTiming;
    private Spinner spnGateRelayTiming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step12);
        setPageInfo(EDviceConfigurationStep.other_config, getClass().getName());

        // Registering the click listener before the views are looked up works because the lambda
        // reads the fields only when tapped, after onCreate has assigned them.
        init();

        edtTagName1 = findViewById(R.id.name_tag_edit_1);
        edtTagName2 = findViewById(R.id.name_tag_edit_2);
        sbLspVolume = findViewById(R.id.lsp_volume);
        swDdaFunction = findViewById(R.id.switch_dda_function);
        swCipFunction = findViewById(R.id.switch_cip_function);
        swWirelessDoorOpen = findViewById(R.id.switch_wireless_door_open);
        swGateRelay = findViewById(R.id.switch_chime_relay);
        spnLanguage = findViewById(R.id.spn_language);
        spnDoorRelayTiming = findViewById(R.id.spn_door_relay_timing);
        spnGateRelayTiming = findViewById(R.id.spn_gate_relay_timing);
        lyGateRelayTiming = findViewById(R.id.ly_gate_relay_timing);

        // Hides the gate timing row when the switch is checked, since a disabled gate relay needs
        // no timing.
        swGateRelay.setOnCheckedChangeListener((compoundButton, isChecked) -> lyGateRelayTiming.setVisibility(isChecked ? View.GONE : View.VISIBLE));

        String tagName = UCFConfiguration.getInstance().getTagName();
        String nameTag1 = "";
        String nameTag2 = "";
        // The stored tag holds up to two lines separated by a newline; for example "\nB" splits
        // into "" and "B", so the first box stays empty and the second shows B.
        if (tagName != null && !tagName.isEmpty()) {
            String[] tagNames = tagName.split("\n");
            nameTag1 = tagNames[0];
            if (tagNames.length > 1)
                nameTag2 = tagNames[1];
        }
        edtTagName1.setText(nameTag1);
        edtTagName2.setText(nameTag2);
        // The seek bar runs 0 to 4 while the stored volume runs 1 to 5; a stored 3 gives progress
        // 2, and init adds the 1 back.
        sbLspVolume.setMax(4);
        sbLspVolume.setProgress(UCFConfiguration.getInstance().getLspVolume() - 1);
        swDdaFunction.setChecked(UCFConfiguration.getInstance().isDdaFunctionEnabled());
        swCipFunction.setChecked(UCFConfiguration.getInstance().isCipSoundFunctionEnabled());
        swWirelessDoorOpen.setChecked(UCFConfiguration.getInstance().isWirelessDoorOpenEnabled());
        swGateRelay.setChecked(!UCFConfiguration.getInstance().isGateRelayEnabled());

        // Each languages entry is split on " - "; only the part after it is displayed, while the
        // whole entry is matched against the locale below, and spinner positions follow this
        // array's order.
        List<String> languageList = Arrays.asList(getResources().getStringArray(R.array.languages));

        List<String> displayedLanguageList = new ArrayList<>();
        for (String language : languageList)
            displayedLanguageList.add(language.split(" - ")[1]);

        ArrayAdapter<String> adapterLanguage = new ArrayAdapter<String>(this, R.layout.spinner_item, displayedLanguageList);
        adapterLanguage.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnLanguage.setAdapter(adapterLanguage);
        String language = Locale.getDefault().getLanguage();
        int selectedLang;
        // The stored language is 1-based and values below 1 mean none chosen; otherwise the
        // position is stored minus 1, so a stored 2 selects position 1.
        if(UCFConfiguration.getInstance().getLanguage() >= 1){
            selectedLang = UCFConfiguration.getInstance().getLanguage() - 1;
        }
        else{
            // Scans from the last entry down to index 1 for one that starts with the locale's
            // language code, ignoring case; if none matches the loop stops at 0, so the first
            // entry becomes the default.
            for (selectedLang = languageList.size() - 1; selectedLang > 0; selectedLang--)
                if (languageList.get(selectedLang).toUpperCase().startsWith(language.toUpperCase()))
                    break;
        }
        spnLanguage.setSelection(selectedLang);

        String[] stringArray = getResources().getStringArray(R.array.relay_timing);
        //set door relay current values
        int selectedValue;
        // Matches the stored door timing by appending " s" to it, so a stored 3 selects the entry
        // "3 s".
        for (selectedValue = stringArray.length - 1; selectedValue >= 0; selectedValue--)
            if (stringArray[selectedValue].equals(UCFConfiguration.getInstance().getDoorRelayTiming() + " s"))
                break;
        spnDoorRelayTiming.setSelection(selectedValue);

        // Sets the row's starting visibility from the stored flag, matching what the listener
        // shows for the inverted switch.
        lyGateRelayTiming.setVisibility(UCFConfiguration.getInstance().isGateRelayEnabled() ? View.VISIBLE : View.GONE);
        //set gate relay current values
        for (selectedValue = stringArray.length - 1; selectedValue >= 0; selectedValue--)
            if (stringArray[selectedValue].equals(UCFConfiguration.getInstance().getGateRelayTiming() + " s"))
                break;
        // selectedValue now comes from the second scan against the stored gate timing, which uses
        // the same relay_timing labels as the door spinner.
        spnGateRelayTiming.setSelection(selectedValue);
    }

    private void init() {
        findViewById(R.id.next_button).setOnClickListener(view -> {
            String tag1 = edtTagName1.getText().toString().trim();
            String tag2 = edtTagName2.getText().toString().trim();

            // Joins the trimmed tags with a newline and drops the second when blank; a blank first
            // tag with a filled second gives "\nB", which loads back into the second box.
            String tagName = tag1 + (tag2.isEmpty() ? "" : "\n" + tag2);

            // When both boxes are blank a message is shown and nothing is saved, so the
            // configuration stays unchanged.
            if (tagName.isEmpty()) {
                Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_name_tag), Toast.LENGTH_SHORT).show();
                return;
            }

            UCFConfiguration.getInstance().setTagName(tagName);
            // Converts progress 0 to 4 back to the stored 1 to 5 scale.
            UCFConfiguration.getInstance().setLspVolume(sbLspVolume.getProgress() + 1);
            UCFConfiguration.getInstance().setDdaFunctionEnabled(swDdaFunction.isChecked());

            // Stores the 1-based position, so a saved language is at least 1 and the next load
            // skips the locale fallback.
            UCFConfiguration.getInstance().setLanguage(spnLanguage.getSelectedItemPosition() + 1);

            UCFConfiguration.getInstance().setCipSoundFunctionEnabled(swCipFunction.isChecked());

            UCFConfiguration.getInstance().setWirelessDoorOpenEnabled(swWirelessDoorOpen.isChecked());

            UCFConfiguration.getInstance().setGateRelayEnabled(!swGateRelay.isChecked());

            String doorRelayTiming = spnDoorRelayTiming.getSelectedItem().toString();
            // Strips the " s" suffix and parses the rest as seconds, so "5 s" is stored as 5.
            UCFConfiguration.getInstance().setDoorRelayTiming(Integer.parseInt(doorRelayTiming.replace(" s", "")));
            // With the gate relay disabled, the spinner's choice is ignored and the timing is
            // stored as 1.
            if (!swGateRelay.isChecked()) {
                String gateRelayTiming = spnGateRelayTiming.getSelectedItem().toString();
                UCFConfiguration.getInstance().setGateRelayTiming(Integer.parseInt(gateRelayTiming.replace(" s", "")));
            } else {
                UCFConfiguration.getInstance().setGateRelayTiming(1);
            }

            Intent intent = new Intent();
            try {
                // The step value from the device is mapped to an activity class name and loaded by
                // reflection; if the class is not found the trace is printed and this page stays
                // open with the values already saved.
                intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                startActivityForResult(intent, 682);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from a later step is passed back and this page finishes, so finishing the
        // wizard closes each page in the chain.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
