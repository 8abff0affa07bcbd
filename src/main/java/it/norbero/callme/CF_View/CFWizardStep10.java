/*
 * Last wizard screen; its button and the Back key both start Home instead of returning to the
 * previous step.
 */
package it.norbero.callme.CF_View;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callme.Home;
import it.norbero.callme.R;

public class CFWizardStep10 extends UCFBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step10);
		init();
	}
	
	private void init(){
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				onBackPressed();
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		Intent toHomeIntentNewTask = new Intent(this, Home.class);
		startActivity(toHomeIntentNewTask);
	}
}
