/*
 * A wizard page that lets the user pick up to two daily time ranges, each a start and an end, and
 * saves them into the shared UCFConfiguration begin and end lists. onCreate restores saved ranges
 * into two checkbox-guarded rows. One touch listener opens a 24-hour time picker for each field
 * and keeps the later fields in step with the earlier ones. isValidInterval rejects a time that
 * does not fall after its reference time when counted forward from the first start. Pressing next
 * rewrites both lists from the checked rows and opens the following wizard step, and a RESULT_OK
 * coming back closes this page with RESULT_OK as well.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;

import java.util.Locale;

/**
 * Allow select interval where switch off connection with device
 */
public class CFWizardStep8 extends CDeviceConfigurationWizardBase
{
    /**
     * Turns the first range on or off; the second range is usable only while this one is on,
     * because unchecking it also unchecks and disables check2.
     */
    private CheckBox    check1;
    private CheckBox    check2;
    /**
     * Time fields hold text as HH:MM; the touch listener and isValidInterval split it on the
     * colon, so each needs both an hour part and a minute part.
     */
    private TextView start1;
    private TextView start2;
    private TextView end1;
    private TextView end2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.cf_wizard_step8 );

        // Tells the base class which wizard step this page is.
        setPageInfo( EDviceConfigurationStep.switch_off_wifi_connection_interval, getClass().getName() );

        // init only attaches the next-button listener, which reads the checkboxes when clicked, so
        // it can run before the fields below are assigned.
        init();

        check1  = findViewById( R.id.check_interval_1 );
        check2  = findViewById( R.id.check_interval_2 );

        start1  = findViewById( R.id.start_time1      );
        start2  = findViewById( R.id.start_time2      );

        end1    = findViewById( R.id.end_time1        );
        end2    = findViewById( R.id.end_time2        );

        // With no saved range, every field but check1 starts disabled; check1's listener enables
        // row 1 once it is ticked.
        if( UCFConfiguration.getInstance().getNowifibeginlist().size() < 1 )
        {
            check2.setEnabled(false);
            start1.setEnabled(false);
            start2.setEnabled(false);
            end1.setEnabled(false);
            end2.setEnabled(false);
        }
        else
        {
            // Row 1 is restored only if both saved times match the time pattern and differ, since
            // an equal start and end would be an empty range; the end list is read at the same
            // index as the begin list, so the two lists must be kept the same length.
            if( UCFConfiguration.getInstance().getNowifibeginlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")                          &&
                UCFConfiguration.getInstance().getNowifiendlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")                             &&
                !UCFConfiguration.getInstance().getNowifibeginlist().get(0).equals(UCFConfiguration.getInstance().getNowifiendlist().get(0)))
            {
                check1.setChecked(true);

                start1.setText( UCFConfiguration.getInstance().getNowifibeginlist().get(0) );
                end1.setText( UCFConfiguration.getInstance().getNowifiendlist().get(0) );
            }

            // Row 2 is restored under the same checks at index 1, which also enables check2.
            if( UCFConfiguration.getInstance().getNowifibeginlist().size() > 1  &&
                UCFConfiguration.getInstance().getNowifibeginlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")                          &&
                UCFConfiguration.getInstance().getNowifiendlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")                          &&
                !UCFConfiguration.getInstance().getNowifibeginlist().get(1).equals(UCFConfiguration.getInstance().getNowifiendlist().get(1)))
            {
                check2.setEnabled(true);
                check2.setChecked(true);

                start2.setText( UCFConfiguration.getInstance().getNowifibeginlist().get(1) );
                end2.setText( UCFConfiguration.getInstance().getNowifiendlist().get(1) );
            }
        }

        // A single touch listener serves all four time fields; it opens a 24-hour picker preset to
        // the field's current time and decides by view id what to do with the chosen time.
        View.OnTouchListener listener = (view, motionEvent) -> {

            // Hour and minute come from the field text, so "08:30" gives hour 8 and minute 30.
            int hour    = Integer.parseInt( ((TextView) view).getText().toString().split( ":" )[0] );
            int minute  = Integer.parseInt( ((TextView) view).getText().toString().split( ":" )[1] );

            // Returning early from this callback after the toast leaves the touched field
            // unchanged; otherwise the switch adjusts dependent fields and the line after it
            // writes the chosen time into the touched field.
            TimePickerDialog mTimePicker = new TimePickerDialog( CFWizardStep8.this, (timePicker, selectedHour, selectedMinute) -> {

                switch( view.getId() )
                {
                    // A new end for range 1 must come after start1; once accepted it also becomes
                    // both start2 and end2, so range 2 begins where range 1 ends and check2
                    // becomes usable.
                    case R.id.end_time1:
                    {
                        if( !isValidInterval( start1, selectedHour * 100 + selectedMinute ) )
                        {
                            Toast.makeText( getApplicationContext(), R.string.cf_error_overlapse, Toast.LENGTH_LONG ).show();
                            return;
                        }

                        start2.setText( String.format( Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute ) );
                        end2.setText( String.format( Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute ) );
                        check2.setEnabled(true);
                        break;
                    }

                    // The end of range 2 must fall after start2, counted forward from start1: with
                    // start1 22:00 and start2 02:00, an end of 03:00 gives 500 against 400 and
                    // passes.
                    case R.id.end_time2:
                    {
                        if( !isValidInterval( start2, selectedHour * 100 + selectedMinute ) )
                        {
                            Toast.makeText( getApplicationContext(), R.string.cf_error_overlapse, Toast.LENGTH_LONG ).show();
                            return;
                        }
                        break;
                    }

                    // A new start1 collapses end1, start2 and end2 onto it, so the later fields
                    // have to be picked again, each then checked forward from this start.
                    case R.id.start_time1:
                    {
                        end1.setText( String.format( Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute ) );
                        start2.setText( String.format( Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute ) );
                        end2.setText( String.format( Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute ) );
                        check2.setEnabled(true);
                        break;
                    }
                    // The start of range 2 must fall after end1, counted from start1, and end2 is
                    // reset to the same time.
                    case R.id.start_time2:
                    {
                        if( !isValidInterval( end1, selectedHour * 100 + selectedMinute ) )
                        {
                            Toast.makeText( getApplicationContext(), R.string.cf_error_overlapse, Toast.LENGTH_LONG ).show();
                            return;
                        }

                        end2.setText( String.format( Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute ) );
                        break;
                    }
                }

                ((TextView) view).setText( String.format( Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute ) );

            }, hour, minute, true);

            mTimePicker.setTitle( getString( R.string.cf_alert_set_interval ) );
            mTimePicker.show();

            // False leaves the touch event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        };

        start1.setOnTouchListener(  listener );
        start2.setOnTouchListener(  listener );
        end1.setOnTouchListener(    listener );
        end2.setOnTouchListener(    listener );

        // Handles both checkboxes and tells them apart by id: check1 toggles the row 1 fields and
        // check2 toggles the row 2 fields.
        CheckBox.OnCheckedChangeListener listener1 = (compoundButton, b) -> {
            if( compoundButton.getId() != R.id.check_interval_2 )
            {
                start1.setEnabled(b);
                end1.setEnabled(b);

                // Unchecking check2 here runs this same listener again for check2, which disables
                // start2 and end2.
                if( !b )
                {
                    check2.setChecked(false);
                    check2.setEnabled(false);
                }
                else if( UCFConfiguration.getInstance().getNowifibeginlist().size() > 0 &&
                         UCFConfiguration.getInstance().getNowifibeginlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$") &&
                         UCFConfiguration.getInstance().getNowifiendlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$"))
                {
                    // Ticking check1 with a valid saved first range reloads it into row 1 and
                    // makes check2 available; without one, check2 stays disabled until a row 1
                    // time is picked.
                    check2.setEnabled(true);
                    check1.setChecked(true);

                    start1.setText( UCFConfiguration.getInstance().getNowifibeginlist().get(0) );
                    end1.setText( UCFConfiguration.getInstance().getNowifiendlist().get(0) );
                }
            }
            else
            {
                // The row 2 fields follow check2, and ticking it reloads a valid second saved
                // range if there is one.
                start2.setEnabled(b);
                end2.setEnabled(b);

                if( b &&
                    UCFConfiguration.getInstance().getNowifibeginlist().size() > 1 &&
                    UCFConfiguration.getInstance().getNowifibeginlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$") &&
                    UCFConfiguration.getInstance().getNowifiendlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$"))
                {
                    check2.setChecked(true);
                    start2.setText( UCFConfiguration.getInstance().getNowifibeginlist().get(1) );
                    end2.setText( UCFConfiguration.getInstance().getNowifiendlist().get(1) );
                }
            }
        };

        check1.setOnCheckedChangeListener( listener1 );

        check2.setOnCheckedChangeListener( listener1 );
    }

    /**
     * Check time
     * @param current the time to check
     * @param newTime the time to use
     * @return true if time is ok
     */
    private boolean isValidInterval( TextView current, int newTime )
    {
        // Times are compared as HHMM integers: "22:00" becomes 2200 by joining the hour and minute
        // digits, the same scale as selectedHour * 100 + selectedMinute.
        int start   = Integer.parseInt( start1.getText().toString().split( ":" )[0] + start1.getText().toString().split( ":" )[1] );
        // Both times are shifted so that start1 sits at zero, then wrapped past midnight by adding
        // 2400, so ranges crossing midnight compare correctly: with start1 at 22:00, an end of
        // 01:30 gives 130 - 2200 + 2400 = 330.
        int current0    = Integer.parseInt( current.getText().toString().split( ":" )[0] + current.getText().toString().split( ":" )[1] ) - start;
        int newTime0     = newTime - start;
        newTime0    = newTime0 < 0 ? newTime0 + 2400 : newTime0;
        current0    = current0 < 0 ? current0 + 2400 : current0;

        // The comparison is strict, so a time equal to the reference is rejected; when current is
        // start1 its offset is 0, so any end except start1 itself passes.
        return newTime0 > current0;
    }

    /**
     * Intialize the page
     */
    private void init()
    {
        // Next rebuilds both lists from scratch, so an unchecked row drops any range saved before,
        // and row order sets the list index.
        findViewById( R.id.next_button ).setOnClickListener(v -> {

            UCFConfiguration.getInstance().getNowifibeginlist().clear();
            UCFConfiguration.getInstance().getNowifiendlist().clear();

            if( check1.isChecked() )
            {
                UCFConfiguration.getInstance().getNowifibeginlist().add( start1.getText().toString() );
                UCFConfiguration.getInstance().getNowifiendlist().add( end1.getText().toString() );
            }

            if( check2.isChecked() )
            {
                UCFConfiguration.getInstance().getNowifibeginlist().add( start2.getText().toString() );
                UCFConfiguration.getInstance().getNowifiendlist().add( end2.getText().toString() );
            }

            Intent intent = new Intent();
            try
            {
                // The next page class is looked up from the device's next wizard step; if that
                // class cannot be loaded, the trace is printed and the user stays on this page.
                intent.setClass(getApplicationContext(), Class.forName( getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep( this.wizard_page, null )) ) );
                startActivityForResult( intent, 679 );
            } catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request that returns RESULT_OK passes RESULT_OK up and finishes this page, so
        // finishing the wizard closes each step in turn.
        if( resultCode == Activity.RESULT_OK )
        {
            setResult( Activity.RESULT_OK);
            finish();
        }
    }
}
