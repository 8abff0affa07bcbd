/*
 * Shows the account menu, which opens the account wizard, the change-password, change-email or
 * forgot-password screens. The two change options are greyed out and ignored unless registration
 * is Ok. onCreate applies the current status from UCFManager and then registers this activity as a
 * listener, so registrationChanged keeps the buttons current until onDestroy removes it. The
 * status is cached in the static Home.isRegistrationOk, shared with other screens. When any
 * launched screen returns result 1 or RESULT_OK, this screen passes 1 upward and finishes.
 */
package it.norbero.callme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

/**
 * Account management screen.
 */
public class WizardManageAccount extends it.norbero.callforwarding_sdk.UCFBaseActivity implements View.OnClickListener, IRegistrationChangedListener {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_manage_account);

        findViewById(R.id.create_set_account).setOnClickListener(this);
        findViewById(R.id.changePassword).setOnClickListener(this);
        findViewById(R.id.changeEmail).setOnClickListener(this);
        findViewById(R.id.forgotPassword).setOnClickListener(this);
        // Applies the current status before listening, so the buttons are right even if no change
        // event ever arrives.
        updateRegistrationStatus(it.norbero.callforwarding_sdk.UCFManager.getInstance().getRegistrationStatus());
        it.norbero.callforwarding_sdk.UCFManager.getInstance().addListener(this);
    }

    protected void onResume(){
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Unregisters first so the manager stops calling registrationChanged on this activity once
        // it is destroyed.
        it.norbero.callforwarding_sdk.UCFManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    public void registrationChanged(ERegistrationStatus eRegistrationStatus) {
        updateRegistrationStatus(eRegistrationStatus);
    }

    private void updateRegistrationStatus(ERegistrationStatus eRegistrationStatus) {
        // Statuses other than Ok, Failed and None leave the shared flag unchanged, so an
        // intermediate status keeps the last known colors and enabled state.
        if (eRegistrationStatus == ERegistrationStatus.Ok)
            Home.isRegistrationOk = true;
        else if (eRegistrationStatus == ERegistrationStatus.Failed || eRegistrationStatus == ERegistrationStatus.None)
            Home.isRegistrationOk = false;

        ((TextView)findViewById(R.id.changeEmail)).setTextColor(getResources().getColor(Home.isRegistrationOk ? R.color.green : R.color.gray));
        findViewById(R.id.changeEmail).setBackgroundResource(Home.isRegistrationOk ? R.drawable.green_border : R.drawable.gray_border);
        ((TextView)findViewById(R.id.changePassword)).setTextColor(getResources().getColor(Home.isRegistrationOk ? R.color.green : R.color.gray));
        findViewById(R.id.changePassword).setBackgroundResource(Home.isRegistrationOk ? R.drawable.green_border : R.drawable.gray_border);
    }


    public void onClick(View v) {
        // A target class is set only in the matched cases; a change button tapped while
        // registration is not Ok returns early, so nothing is started.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.create_set_account:
                intent.setClass(this, Wizard.class);
                break;

           case R.id.changePassword:
                if (Home.isRegistrationOk)
                    intent.setClass(this, WizardChangePassword.class);
                else
                    return;
                break;

           case R.id.changeEmail:
                if (Home.isRegistrationOk)
                    intent.setClass(this, WizardChangeEmail.class);
                else
                    return;
                break;

            case R.id.forgotPassword:
                intent.setClass(this, WizardForgotPassword.class);
                break;

        }

        // All four screens share request code 667, and onActivityResult ignores the code, so
        // results are handled the same whichever screen returns.
        startActivityForResult(intent, 667);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Child screens set 1 on success. RESULT_OK is also accepted. Forwarding 1 and finishing
        // collapses the chain back to this screen's own caller.
        if (resultCode == 1 || resultCode == RESULT_OK){
            setResult(1);
            finish();
        }
    }
}
