package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;

/**
 * IP routing page: the device gets its address by DHCP or uses a static address, mask, gateway
 * and DNS. The stored configuration preselects the choice, and Next saves it before moving on.
 */
public class CFWizardStep9 extends CDeviceConfigurationWizardBase {

    private RadioButton radioDhcp;
    private RadioButton radioStatic;
    private EditText ip;
    private EditText mask;
    private EditText gateway;
    private EditText dns;
    private View llStaticIp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step9);

        setPageInfo(EDviceConfigurationStep.ip_routing_options, getClass().getName());

        init();

        radioDhcp = findViewById(R.id.radio_dhcp);
        radioStatic = findViewById(R.id.radio_static_ip);
        ip = findViewById(R.id.edit_ip);
        mask = findViewById(R.id.edit_mask);
        gateway = findViewById(R.id.edit_gateway);
        dns = findViewById(R.id.edit_dns);
        llStaticIp = findViewById(R.id.ll_static_ip);

        // The static fields are shown only while the static choice is checked.
        radioStatic.setOnCheckedChangeListener((compoundButton, b) -> llStaticIp.setVisibility(b ? View.VISIBLE : View.GONE));

        ip.setText(UCFConfiguration.getInstance().getIp());
        mask.setText(UCFConfiguration.getInstance().getMask());
        gateway.setText(UCFConfiguration.getInstance().getGateway());
        dns.setText(UCFConfiguration.getInstance().getDns());

        if (UCFConfiguration.getInstance().isDhcp()) {
            radioDhcp.setChecked(true);
        } else {
            radioStatic.setChecked(true);
        }
        llStaticIp.setVisibility(radioStatic.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void init() {
        findViewById(R.id.next_button).setOnClickListener(v -> {

            if (radioStatic.isChecked()) {
                // Address, mask and gateway are required, as the send check requires them. The
                // DNS may stay empty, but a typed one must be an address too.
                String ipText = ip.getText().toString().trim();
                String maskText = mask.getText().toString().trim();
                String gatewayText = gateway.getText().toString().trim();
                String dnsText = dns.getText().toString().trim();
                if (!ipText.matches(UCFConfiguration.IP_REG_EXP) ||
                        !maskText.matches(UCFConfiguration.IP_REG_EXP) ||
                        !gatewayText.matches(UCFConfiguration.IP_REG_EXP) ||
                        (!dnsText.isEmpty() && !dnsText.matches(UCFConfiguration.IP_REG_EXP))) {
                    Toast.makeText(getApplicationContext(), R.string.cf_invalid_ip_addressing, Toast.LENGTH_LONG).show();
                    return;
                }
                UCFConfiguration.getInstance().setIp(ipText);
                UCFConfiguration.getInstance().setMask(maskText);
                UCFConfiguration.getInstance().setGateway(gatewayText);
                UCFConfiguration.getInstance().setDns(dnsText);
            }
            // With DHCP the static values are kept as they are; the device ignores them.
            UCFConfiguration.getInstance().setDhcp(radioDhcp.isChecked());

            Intent intent = new Intent();
            try {
                // The device picks the next page from this step.
                intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                startActivityForResult(intent, 680);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Passes RESULT_OK up so every earlier wizard page also finishes.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
