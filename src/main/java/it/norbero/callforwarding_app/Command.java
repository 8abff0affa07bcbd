/*
 * Lets the user type a configuration command and asks the SDK's UCFCustoms singleton to classify
 * it. The returned integer code picks one of three dialogs. A warning dialog covers an invalid
 * command or a setting already in effect, an info dialog reports a current setting, and an execute
 * dialog asks for confirmation before applying a change. Confirming runs the command text through
 * executeConfigCommand, logs out through the cloud manager and restarts Main in a fresh task. The
 * static showingMessageDialog flag is true while any of these dialogs is open, and each dialog
 * button resets it.
 */
package it.norbero.callforwarding_app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class Command extends UCFGenericActivity
{
	/**
	 * Public and static so it can be read from outside this activity. Every dialog here is
	 * non-cancelable, so only its buttons close it, and every button sets this back to false.
	 */
	public static boolean showingMessageDialog = false;
	/**
	 * Read when the command is classified and read again when an execute dialog is confirmed, so
	 * the executed command is whatever the field holds at that moment.
	 */
	EditText commandEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_command);
		
		commandEdit = (EditText)findViewById(R.id.command_edit);
		
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{

				// Code 1 means invalid. Codes 2–7 and 20–21 are changes that can be applied, 8–13
				// and 22–23 are changes already in effect, and 14–19 and 24–25 report the current
				// value. A return value outside 1–25, such as 0, matches no case, so nothing is
				// shown.
				switch(UCFCustoms.getInstance().parseConfigCommand(commandEdit.getText().toString()))
				{
					case 1:
						showWarningDialog(R.string.cf_command_not_valid);
						break;
					case 2:
						showExecuteDialog(R.string.cf_command_set_norbero_cloud_dev);
						break;
					case 3:
						showExecuteDialog(R.string.cf_command_set_norbero_cloud_preprod);
						break;
					case 4:
						showExecuteDialog(R.string.cf_command_set_norbero_cloud_prod);
						break;
					case 5:
						showExecuteDialog(R.string.cf_command_set_golmar_cloud_dev);
						break;
					case 6:
						showExecuteDialog(R.string.cf_command_set_golmar_cloud_preprod);
						break;
					case 7:
						showExecuteDialog(R.string.cf_command_set_golmar_cloud_prod);
						break;
					case 8:
						showWarningDialog(R.string.cf_command_set_norbero_cloud_dev_already_done);
						break;
					case 9:
						showWarningDialog(R.string.cf_command_set_norbero_cloud_preprod_already_done);
						break;
					case 10:
						showWarningDialog(R.string.cf_command_set_norbero_cloud_prod_already_done);
						break;
					case 11:
						showWarningDialog(R.string.cf_command_set_golmar_cloud_dev_already_done);
						break;
					case 12:
						showWarningDialog(R.string.cf_command_set_golmar_cloud_preprod_already_done);
						break;
					case 13:
						showWarningDialog(R.string.cf_command_set_golmar_cloud_prod_already_done);
						break;
					case 14:
						showInfoDialog(R.string.cf_command_get_norbero_cloud_dev);
						break;
					case 15:
						showInfoDialog(R.string.cf_command_get_norbero_cloud_preprod);
						break;
					case 16:
						showInfoDialog(R.string.cf_command_get_norbero_cloud_prod);
						break;
					case 17:
						showInfoDialog(R.string.cf_command_get_golmar_cloud_dev);
						break;
					case 18:
						showInfoDialog(R.string.cf_command_get_golmar_cloud_preprod);
						break;
					case 19:
						showInfoDialog(R.string.cf_command_get_golmar_cloud_prod);
						break;
					case 20:
						showExecuteDialog(R.string.cf_command_set_sip_dns_empty);
						break;
					case 21:
						showExecuteDialog(R.string.cf_command_set_sip_dns_google);
						break;
					case 22:
						showWarningDialog(R.string.cf_command_set_sip_dns_empty_already_done);
						break;
					case 23:
						showWarningDialog(R.string.cf_command_set_sip_dns_google_already_done);
						break;
					case 24:
						showInfoDialog(R.string.cf_command_get_sip_dns_empty);
						break;
					case 25:
						showInfoDialog(R.string.cf_command_get_sip_dns_google);
						break;
				}
			}
		});
	}

	/**
	 * The single OK button only clears the flag and takes no other action.
	 */
	private void showInfoDialog(int messageId)
	{
		Command.showingMessageDialog = true;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   	builder.setMessage(messageId);
 	   	builder.setTitle(R.string.cf_info);
 	   
 	   	builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
 	   	{
 	   		public void onClick(DialogInterface dialog, int id) 
 	   		{
 	   			Command.showingMessageDialog = false;
 	   		}
 	   	});
 	   	   
 	   	builder.setCancelable(false);
 	   
 	   	AlertDialog dialog = builder.create();
 	   	dialog.show();
	}
	
	/**
	 * Same as the info dialog except for the warning title.
	 */
	private void showWarningDialog(int messageId)
	{
		Command.showingMessageDialog = true;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   	builder.setMessage(messageId);
 	   	builder.setTitle(R.string.warning);
 	   
 	   	builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
 	   	{
 	   		public void onClick(DialogInterface dialog, int id) 
 	   		{
 	   			Command.showingMessageDialog = false;
 	   		}
 	   	});
 	   	   
 	   	builder.setCancelable(false);
 	   
 	   	AlertDialog dialog = builder.create();
 	   	dialog.show();
	}
	
	/**
	 * Confirmation dialog for applying a command. Only the positive button changes anything, and
	 * Cancel just closes it.
	 */
	private void showExecuteDialog(int messageId)
	{
		Command.showingMessageDialog = true;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   	builder.setMessage(messageId);
 	   	builder.setTitle(R.string.cf_command);
 	   
 	   	builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
 	   	{
 	   		public void onClick(DialogInterface dialog, int id) 
 	   		{
 	   			Command.showingMessageDialog = false;
 	   			
 	   			// Passes the raw field text again rather than the code computed earlier, so the
 	   			// SDK parses the command a second time.
 	   			UCFCustoms.getInstance().executeConfigCommand(commandEdit.getText().toString());
 	   			
				// Covers the asynchronous logout and is dismissed first thing in the logout
				// callback.
				UCFProgressDialog.getInstance().show(Command.this);
	        	
				// Log out, then restart Main in a cleared task so the new setting takes effect
				UCFCloudManager.getInstance(Command.this).logoutAndSetExit(new ICloudManagerListener() 
				{
					@Override
					public void onLogoutResult(int result) 
					{
						// The result argument is not inspected, so the restart below runs whatever
						// the logout outcome.
						UCFProgressDialog.getInstance().dismiss();
						
						// Static fields on Main, set before the intent is sent so they are already
						// in place when Main starts.
						Main.isExiting = true;
                        Main.isExitingImmediately = true;
                        
                        Intent i = new Intent(Command.this, Main.class);
					    // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
					    // Main becomes its root. finish() then ends this instance explicitly.
					    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					    startActivity(i);
					    
					    Command.this.finish();
					}
				});

 	   		}
 	   	});
 	   	
	   	builder.setNegativeButton( R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Cancelling executes nothing and leaves the configuration as it was.
				Command.showingMessageDialog = false;
			}
		});

 	   	builder.setCancelable(false);
 	   
 	   	AlertDialog dialog = builder.create();
 	   	dialog.show();
	}

}
