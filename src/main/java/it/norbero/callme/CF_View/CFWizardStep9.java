/*
 * Sends the assembled configuration and advances only once it is confirmed. Pressing Next first
 * checks isValidOnSend. It then creates a UCFConfigurationManager with this activity, which also
 * implements IConfigurationSentListener, and sends the singleton. OnConfigurationSent opens the
 * next step only if the connection succeeded and the configuration sent back equals the local
 * singleton. Otherwise it shows a sending-failed toast.
 */
package it.norbero.callme.CF_View;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.configuration.IConfigurationSentListener;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callme.R;

public class CFWizardStep9 extends UCFBaseActivity implements IConfigurationSentListener {

	/**
	 * Kept as a field because it is read in OnConfigurationSent, outside init().
	 */
	private int n;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step9);
		
		init();
	}
	
	private void init()
	{
		// the step number is the last digit of the class name
		String step_now = this.getClass().getName();
		n = Integer.parseInt(step_now.substring(step_now.length()-1));
		
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An invalid configuration is never sent; only a toast is shown.
				if( !UCFConfiguration.getInstance().isValidOnSend() )
					Toast.makeText(getApplicationContext(), R.string.cf_not_valid, Toast.LENGTH_LONG).show();
				else
				{
					UCFConfigurationManager cfm = new UCFConfigurationManager(CFWizardStep9.this, false);
					cfm.sendConfiguration(UCFConfiguration.getInstance());					
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( resultCode == Activity.RESULT_OK )
		{
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
	}

	@Override
	public void OnConfigurationSent(UCFConfigurationManager man) {
		// go on only if the device sent back the same configuration
		if(man.connectionSucceeded() && man.getReceivedConfiguration()!=null && man.getReceivedConfiguration().equals(UCFConfiguration.getInstance()))
		{
			Intent i = new Intent();
			
			try 
			{
				// Here n = 9, so the class looked up is CFWizardStep10.
				Class c = Class.forName("it.norbero.callme.CF_View.CFWizardStep"+(n+1));
				i.setClass(getApplicationContext(), c);
				startActivityForResult(i, 683);
			}
			catch (ClassNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
		else
			Toast.makeText(getApplicationContext(), R.string.cf_sending_failed, Toast.LENGTH_LONG).show();
	}
}
