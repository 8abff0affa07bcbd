/*
 * Opens the log viewer the way a user reaches it. The user logs in, opens About from Main, taps
 * the logo ten times, types the current cloud user's id into the dialog that asks for it, and
 * confirms. The test then changes the search text, case sensitivity, shown fields and line limit.
 * After each change it waits until the rows drawn in the RecyclerView match. rows forces a layout
 * before reading the list's children, because the list creates its item views only when laid out.
 */
package it.norbero.callforwarding_sdk.logger.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/** The log viewer, from its entry: About's ten taps on the logo and the user's id. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    private final AppHost host = new AppHost().withCloud();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheLogLinesFilteredBySearchCaseAndMaxLinesWithTheChosenFields() {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity main = host.loginAs("ann@example.com", "Secret123");
        main.findViewById(R.id.button_info).performClick();
        Activity about = host.startedBy(main);
        // The dialog that asks for the id is read only after the tenth tap.
        for (int i = 0; i < 10; i++)
            about.findViewById(R.id.img_norbero).performClick();
        AlertDialog askId = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(askId).getView()).setText(UCFCloudManager.getInstance(host.app).getCurrentUser().getId());
        askId.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LogActivity log = (LogActivity) host.startedBy(about);
        assertTrue(rows(log).size() > 1);
        // By default every row starts with a one-letter priority and ": ".
        assertTrue(rows(log).get(0), rows(log).get(0).matches("[VDIWE]: .*"));

        ((EditText) log.findViewById(R.id.edt_search)).setText("creating SERVICE");
        host.runUntil(() -> rows(log).size() == 1, 3000);
        assertTrue(rows(log).get(0).contains("[UCFAppService] Creating service (4.5.1-01)"));

        ((CheckBox) log.findViewById(R.id.cb_case_sensitive)).setChecked(true);
        // Case-sensitive, the same text matches nothing, because the logged line reads "Creating
        // service".
        host.runUntil(() -> rows(log).isEmpty(), 3000);

        ((EditText) log.findViewById(R.id.edt_search)).setText("UCF&!Creating");
        ((CheckBox) log.findViewById(R.id.cb_show_time)).setChecked(true);
        ((CheckBox) log.findViewById(R.id.cb_show_priority)).setChecked(false);
        ((EditText) log.findViewById(R.id.edt_max_lines)).setText("2");
        // With "UCF&!Creating" and a limit of 2, exactly two rows remain. Each contains UCF but
        // not Creating, and starts with a millisecond timestamp instead of the priority.
        host.runUntil(() -> rows(log).size() == 2, 4000);
        for (String row : rows(log))
            assertTrue(row, row.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: .*UCF.*") && !row.contains("Creating"));
    }

    private static List<String> rows(Activity log) {
        RecyclerView list = log.findViewById(R.id.rv_logs);
        // Measuring with 0 specs (UNSPECIFIED) and laying out 100000 pixels tall makes the list
        // bind every row that fits, not only those on a normal screen.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        return rows;
    }
}
