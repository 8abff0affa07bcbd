/*
 * Shows stored alarms grouped by device as collapsible blocks. onCreate closes the screen at once
 * when a call is active or ringing; otherwise onResume rebuilds the list from UCFAlarmManager each
 * time. Each device with alarms gets an ExpandableLayout. Its first child is a bold HeaderView,
 * and the later children are alarm times, each followed by a one-pixel divider. While collapsed, a
 * block shows the header and only the first alarm, and tapping the block toggles the rest.
 */
package it.norbero.callme.CF_View;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.UCFAlarmManager;
import it.norbero.callforwarding_sdk.UCFBaseActivity;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.configuration.UCFAlarm;
import it.norbero.callforwarding_sdk.configuration.UCFDevice;
import it.norbero.callme.R;

import java.util.List;

public class CFAlarmHistory extends UCFBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_alarm_history);

        if (UCFCallManager.getInstance().isCallActive() || UCFCallManager.getInstance().isCallRinging())
            finish();

    }

    @Override
    public void onResume() {
        super.onResume();
        populateList();
    }

    private void populateList() {
        final LinearLayout container = (LinearLayout) findViewById(R.id.listView);

        // With no alarms at all, the list container is hidden and the empty-state view is shown
        // instead.
        if (UCFAlarmManager.getInstance(this).getAlarmCount() < 1) {
            container.setVisibility(View.GONE);
            findViewById(R.id.no_alaram_view).setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);
            findViewById(R.id.no_alaram_view).setVisibility(View.GONE);

            // Clearing the old children stops a repeated onResume from appending a second copy of
            // every block.
            container.removeAllViews();

            for (UCFDevice cf : UCFAlarmManager.getInstance(this).getCFdevices()) {
                List<UCFAlarm> alarms = UCFAlarmManager.getInstance(this).getAlarmHistoryForDevice(cf.mac);

                // Devices with no alarm history get no block at all.
                if (alarms.size() < 1) continue;

                final LinearLayout expandable = new ExpandableLayout(this);
                expandable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                expandable.setOrientation(LinearLayout.VERTICAL);

                final TextView header = new HeaderView(this);
                header.setText(cf.name);

                // The down arrow appears only when there is more than one alarm, because only then
                // are there hidden rows to reveal. The API check uses getDrawable on Lollipop and
                // later and Resources.getDrawable below that.
                if (alarms.size() > 1)
                    header.setCompoundDrawablesWithIntrinsicBounds(null, null, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getDrawable(android.R.drawable.arrow_down_float) : getResources().getDrawable(android.R.drawable.arrow_down_float), null);

                expandable.addView(header);

                for (UCFAlarm alarm : alarms) {
                    TextView tv = new TextView(this);
                    tv.setText(alarm.datetime);

                    expandable.addView(tv);
                }

                container.addView(expandable);
            }
        }
    }

    private class HeaderView extends TextView {
        public HeaderView(Context context) {
            super(context);

            setTypeface(null, Typeface.BOLD);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
    }

    private class ExpandableLayout extends LinearLayout {
        private boolean expanded = false;

        public ExpandableLayout(Context context) {
            super(context);

            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins((int) getResources().getDimension(R.dimen.cf_expandable_margin_left_right), 20, (int) getResources().getDimension(R.dimen.cf_expandable_margin_left_right), 20);
            getRootView().setLayoutParams(lp);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    expanded = !expanded;

                    // Children come in pairs of row and divider: index 0 is the header, 1 its
                    // divider, 2 the first alarm, 3 its divider, so the hidden pairs start at 4.
                    // With three alarms the count is 8, and the loop flips pairs (4,5) and (6,7).
                    for (int i = 4; i < getChildCount(); i += 2) {
                        getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
                        getChildAt(i + 1).setVisibility(expanded ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }

        @Override
        public void addView(View child) {
            ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            final View divider = new View(child.getContext());
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            divider.setBackgroundColor(getResources().getColor(R.color.gray));
            divider.setLayoutParams(lp);

            // The choice uses the child count before adding. The header (count 0) gets an
            // invisible divider, and the first alarm (count 2) stays visible. Any later alarm
            // (count 4 or more) starts hidden unless the block is already expanded.
            if (getChildCount() > 3 && !expanded) {
                child.setVisibility(GONE);
                divider.setVisibility(GONE);
            } else if (getChildCount() < 2) {
                divider.setVisibility(INVISIBLE);
            }

            super.addView(child);
            super.addView(divider);
        }
    }

}
