/*
 * Edits up to two daily time intervals kept in the UCFConfiguration singleton's no-wifi begin and
 * end lists, which are read by the same index. The first checkbox enables interval one. The second
 * checkbox can be used only while the first is on. Touching a time field opens a 24-hour picker:
 * later fields follow the chosen time, and isValidInterval rejects picks that would overlap. The
 * next button rebuilds both lists from the checked intervals and opens the next step, and a
 * RESULT_OK coming back finishes this step too.
 */
package it.norbero.callme.CF_View;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callme.R;

public class CFWizardStep5 extends UCFBaseActivity {

    /**
     * Time fields hold "HH:MM" text, which the touch listener and isValidInterval split on the
     * colon.
     */
    private TextView start1;
    private TextView start2;
    private TextView end1;
    private TextView end2;
    /**
     * Toggles interval one; unchecking it also unchecks and disables check2.
     */
    private CheckBox check1;
    private CheckBox check2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step5);

        // init only attaches the next-button listener, which reads the checkboxes when clicked, so
        // it can run before they are assigned.
        init();

        check1 = (CheckBox) findViewById(R.id.check_interval_1);
        check2 = (CheckBox) findViewById(R.id.check_interval_2);
        start1 = (TextView) findViewById(R.id.start_time1);
        start2 = (TextView) findViewById(R.id.start_time2);
        end1 = (TextView) findViewById(R.id.end_time1);
        end2 = (TextView) findViewById(R.id.end_time2);
        // With no saved interval, check2 and all four time fields start disabled, leaving only
        // check1 usable.
        if(UCFConfiguration.getInstance().getNowifibeginlist().size() < 1){
            check2.setEnabled(false);
            start1.setEnabled(false);
            start2.setEnabled(false);
            end1.setEnabled(false);
            end2.setEnabled(false);
        }else {

            // A saved interval is restored only when both times match the time pattern (e.g.
            // "08:30") and differ. The listeners are attached later, so these setChecked calls do
            // not run them.
            if (UCFConfiguration.getInstance().getNowifibeginlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$") && UCFConfiguration.getInstance().getNowifiendlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$") && !UCFConfiguration.getInstance().getNowifibeginlist().get(0).equals(UCFConfiguration.getInstance().getNowifiendlist().get(0))) {
                check1.setChecked(true);
                start1.setText(UCFConfiguration.getInstance().getNowifibeginlist().get(0));
                end1.setText(UCFConfiguration.getInstance().getNowifiendlist().get(0));
            }
            // A second interval is read only when the begin list holds more than one entry.
            if (UCFConfiguration.getInstance().getNowifibeginlist().size() > 1) {
                if (UCFConfiguration.getInstance().getNowifibeginlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$") && UCFConfiguration.getInstance().getNowifiendlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$") && !UCFConfiguration.getInstance().getNowifibeginlist().get(1).equals(UCFConfiguration.getInstance().getNowifiendlist().get(1))) {
                    check2.setEnabled(true);
                    check2.setChecked(true);
                    start2.setText(UCFConfiguration.getInstance().getNowifibeginlist().get(1));
                    end2.setText(UCFConfiguration.getInstance().getNowifiendlist().get(1));
                }
            }
        }
        // One shared listener opens a picker preset to the touched field's current time.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent motionEvent) {
                // The field must already hold colon-separated text, or parsing throws.
                int hour = Integer.parseInt(((TextView)v).getText().toString().split(":")[0]);
                int minute = Integer.parseInt(((TextView)v).getText().toString().split(":")[1]);
                // The last argument selects 24-hour mode.
                TimePickerDialog tpd = new TimePickerDialog(CFWizardStep5.this,new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Each case keeps later fields consistent or rejects an overlapping pick.
                        // A rejected pick returns before the touched field is updated, so it keeps
                        // its old time.
                        switch (v.getId()){
                            // A new start1 collapses end1 and the second interval onto that time,
                            // to be widened by later picks.
                            case R.id.start_time1:
                                end1.setText(String.format("%02d:%02d",selectedHour,selectedMinute));
                                start2.setText(String.format("%02d:%02d",selectedHour,selectedMinute));
                                end2.setText(String.format("%02d:%02d",selectedHour,selectedMinute));
                                check2.setEnabled(true);
                                break;
                            case R.id.end_time1:
                                // end1 must differ from start1: with start1 08:00, choosing 08:00
                                // gives distance 0 and is refused, while 07:00 wraps to 2300 and
                                // is accepted.
                                if(!isValidInterval(start1,selectedHour*100+selectedMinute)) {
			     Toast.makeText(getApplicationContext(), R.string.cf_error_overlapse, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                start2.setText(String.format("%02d:%02d",selectedHour,selectedMinute));
                                end2.setText(String.format("%02d:%02d",selectedHour,selectedMinute));
                                check2.setEnabled(true);
                                break;
                            case R.id.start_time2:
                                // start2 must lie after end1, measured from start1: with
                                // 08:00–12:00, 11:00 is refused and 13:00 is accepted.
                                if(!isValidInterval(end1,selectedHour*100+selectedMinute)) {
			     Toast.makeText(getApplicationContext(), R.string.cf_error_overlapse, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                end2.setText(String.format("%02d:%02d",selectedHour,selectedMinute));
                                break;
                            case R.id.end_time2:
                                // end2 must lie after start2, again measured forward from start1.
                                if(!isValidInterval(start2,selectedHour*100+selectedMinute)) {
			     Toast.makeText(getApplicationContext(), R.string.cf_error_overlapse, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                break;
                        }
                        ((TextView)v).setText(String.format("%02d:%02d",selectedHour,selectedMinute));
                    }
                },hour,minute,true);
                tpd.setTitle(getString(R.string.cf_alert_set_interval));
                tpd.show();
                // Returning false leaves the touch event to the view's normal handling.
                return false;
            }
        };
        start1.setOnTouchListener(touchListener);
        start2.setOnTouchListener(touchListener);
        end1.setOnTouchListener(touchListener);
        end2.setOnTouchListener(touchListener);
        CompoundButton.OnCheckedChangeListener checkedChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                switch (compoundButton.getId()){
                    // Toggling check2 enables its fields; when checked, the saved second interval
                    // is restored if both its times match the pattern.
                    case R.id.check_interval_2:
                        start2.setEnabled(isChecked);
                        end2.setEnabled(isChecked);
                        if(isChecked && UCFConfiguration.getInstance().getNowifibeginlist().size() > 1 && UCFConfiguration.getInstance().getNowifibeginlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$") && UCFConfiguration.getInstance().getNowifiendlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")){
                            check2.setChecked(true);
                            start2.setText(UCFConfiguration.getInstance().getNowifibeginlist().get(1));
                            end2.setText(UCFConfiguration.getInstance().getNowifiendlist().get(1));
                        }
                        break;
                    // Any other box is check1.
                    default:
                        start1.setEnabled(isChecked);
                        end1.setEnabled(isChecked);
                        if(!isChecked){
                            // Unchecking check2 here also runs this listener for it and disables
                            // start2 and end2.
                            check2.setChecked(false);
                            check2.setEnabled(false);
                        }else{
                            // Re-checking check1 restores the saved first interval and re-enables
                            // check2, but only when saved times are valid; here, unlike onCreate,
                            // equal begin and end are accepted.
                            if(UCFConfiguration.getInstance().getNowifibeginlist().size() > 0 && UCFConfiguration.getInstance().getNowifibeginlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$") && UCFConfiguration.getInstance().getNowifiendlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")){
                                check2.setEnabled(true);
                                check1.setChecked(true);
                                start1.setText(UCFConfiguration.getInstance().getNowifibeginlist().get(0));
                                end1.setText(UCFConfiguration.getInstance().getNowifiendlist().get(0));
                            }
                        }
                        break;
                }
            }
        };
        check1.setOnCheckedChangeListener(checkedChangedListener);
        check2.setOnCheckedChangeListener(checkedChangedListener);
    }

    // Times are compared as HHMM numbers, measured from start1 and wrapped around midnight
    private boolean isValidInterval(TextView compareTo, int selected){
        // Joins hour and minute text into one number: "08:30" gives 830.
        int start = Integer.parseInt(start1.getText().toString().split(":")[0]+start1.getText().toString().split(":")[1]);
        int end = Integer.parseInt(compareTo.getText().toString().split(":")[0]+ compareTo.getText().toString().split(":")[1]);
        // Both the reference time and the pick are made distances from start1, adding 2400 when
        // negative to wrap past midnight.
        end -= start;
        int diff = selected - start;
        if(end < 0) end += 2400;
        if(diff < 0) diff += 2400;
        // A pick at or before the reference distance is refused, so equal times count as overlap.
        if(diff <= end){
            return false;
        }
        return true;
    }
    private void init(){
        // The step number is the last digit of the class name
        String className = this.getClass().getName();
        final int stepNumber = Integer.parseInt(className.substring(className.length() - 1));
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both lists are rebuilt from scratch, so an unchecked interval disappears from
                // the configuration.
                UCFConfiguration.getInstance().getNowifibeginlist().clear();
                UCFConfiguration.getInstance().getNowifiendlist().clear();
                if(check1.isChecked()) {
                    UCFConfiguration.getInstance().getNowifibeginlist().add(start1.getText().toString());
                    UCFConfiguration.getInstance().getNowifiendlist().add(end1.getText().toString());
                }
                // check2 can be checked only while check1 is, so entries are added in order and by
                // pairs.
                if(check2.isChecked()) {
                    UCFConfiguration.getInstance().getNowifibeginlist().add(start2.getText().toString());
                    UCFConfiguration.getInstance().getNowifiendlist().add(end2.getText().toString());
                }
                Intent i =  new Intent();
                try {
                    // Step 5 opens step 6.
                    Class nextStep = Class.forName("it.norbero.callme.CF_View.CFWizardStep" + (stepNumber+1));
                    i.setClass(getApplicationContext(), nextStep);
                    startActivityForResult(i, 679);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing RESULT_OK back and finishing closes this step when a later step completes.
        if(resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
