/*
 * Lets the user type a keyword, sends it to the account server as a "resolve_origin_from_keyword"
 * custom request, and applies the origin that comes back. onClick checks the field and fires the
 * request with this activity as the listener. onResult checks the reply, sets the origin on
 * UCFAccountManager, then stores it in default shared preferences or clears it there. It then logs
 * out and closes the screen. CFWizardConfig reads "origin_keyword" back later and falls back to
 * "CM" when the key was removed.
 */
package it.norbero.callme.CF_View;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.xmlrpc.IAccountManagerCustomListener;
import it.norbero.callforwarding_sdk.xmlrpc.UCFAccountManager;
import it.norbero.callme.R;

import java.util.HashMap;

public class CFAdvancedConfig extends UCFBaseActivity implements View.OnClickListener, IAccountManagerCustomListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advanced_config);

        findViewById(R.id.submit).setOnClickListener(this);
    }

    public void onClick(View view) {
        final EditText origin = (EditText) findViewById(R.id.origin);
        // An empty keyword is rejected here with the same error dialog used for a bad server
        // reply, so no request is sent.
        if (origin.getText().toString().equals("")) {
            displayError(R.string.error_invalid_keyword);
            return;
        }

        UCFAccountManager.getInstance(this).performCustomRequest("resolve_origin_from_keyword", new String[] {origin.getText().toString()}, this);
    }

    private void displayError(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(getString(R.string.error)).setPositiveButton(R.string.button_ok, null).create().show();
    }

    @Override
    public void onResult(Object result) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A reply counts only when it is a HashMap holding "name". Anything else, null included,
        // shows the invalid-keyword error and keeps this screen open.
        if (result instanceof HashMap && ((HashMap) result).containsKey("name")) {
            HashMap<String, Object> originData = (HashMap<String, Object>) result;
            String originKeyword = (String) originData.get("keyword");
            String originName = (String) originData.get("name");
            boolean originAutoActivation = (boolean) originData.get("autoActivation");

            UCFAccountManager.setOrigin(originKeyword);
            // When the resolved name equals this fixed value, the three stored origin keys are
            // removed instead of saved, so the next CFWizardConfig start falls back to "CM".
            if (originName.equals("CallMe")) {
                sharedPreferences.edit().remove("origin_keyword").remove("origin_name").remove("origin_aut").apply();
                Toast.makeText(this, getString(R.string.origin_mode_restored), Toast.LENGTH_LONG).show();
            } else {
                sharedPreferences.edit().putString("origin_keyword", originKeyword).putString("origin_name", originName).putBoolean("origin_aut", originAutoActivation).apply();
                Toast.makeText(this, String.format(getString(R.string.origin_mode_activated), originName), Toast.LENGTH_LONG).show();
            }

            // Every accepted reply ends with logging out and forgetting the account, after the
            // origin has been set and stored.
            UCFManager.getInstance().logoutAndForget();
            finish();
        } else {
            displayError(R.string.error_invalid_keyword);
        }
    }
}
