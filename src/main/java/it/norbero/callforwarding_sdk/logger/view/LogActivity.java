/*
 * Screen that lists recent in-memory log lines, with a text filter and display options. onCreate
 * binds the widgets, restores the options from the default SharedPreferences, and attaches
 * listeners. Each edit to the search text, an option checkbox or the max-lines field restarts one
 * debounce Timer, whose task posts search() back to the main thread. search() closes the advanced
 * panel, saves the options, asks Log for formatted lines, applies the filter expression and the
 * line cap, and hands the result to LogAdapter. subFilteredLogs keeps the last shown list for the
 * long-press copy to the clipboard, and onResume runs a fresh search every time the screen
 * returns.
 */
package it.norbero.callforwarding_sdk.logger.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LogActivity extends AppCompatActivity {
    /**
     * Debounce delays in milliseconds. The extended delay is used only for edits to the max-lines
     * field.
     */
    private static final int SEARCH_TIMEOUT = 1000;
    private static final int SEARCH_TIMEOUT_EXTENDED = 2000;

    EditText edtSearch;
    ToggleButton tbShowAdvanced;
    LinearLayout lyAdvanced;
    CheckBox cbCaseSensitive;
    EditText edtMaxLines;
    CheckBox cbShowTime;
    CheckBox cbShowProcessAndThreadIds;
    CheckBox cbShowPackageAndAppName;
    CheckBox cbShowPriority;
    RecyclerView rvLogs;
    /**
     * Holds the only pending search timer. startSearchTimer cancels the previous one before
     * creating a new one.
     */
    Timer mSearchTimer;
    LogAdapter logAdapter;
    /**
     * The list currently shown, after filtering and the line cap. It is null until the first
     * search and is read by copyFilteredLogs.
     */
    List<String> subFilteredLogs;

    /**
     * Used when a preference key is absent. The MAX_LINES default of 100 differs from the 10000
     * that getMaxLinesFromTextEdit uses for an empty field.
     */
    private class PREFERENCE_DEFAULTS{
        static final boolean CASE_SENSITIVE = false;
        static final int MAX_LINES = 100;
        static final boolean SHOW_TIME = false;
        static final boolean SHOW_PROCESS_AND_THREAD_IDS = false;
        static final boolean SHOW_PACKAGE_AND_APP_NAME = false;
        static final boolean SHOW_PRIORITY = true;
    }

    /**
     * Keys in the app's default SharedPreferences, read by loadAdvancedFromPreferences and written
     * by saveAdvancedToPreferences.
     */
    private class PREFERENCE_KEYS{
        static final String CASE_SENSITIVE = "memory_log_case_sensitive";
        static final String MAX_LINES = "memory_log_max_lines";
        static final String SHOW_TIME = "memory_log_show_time";
        static final String SHOW_PROCESS_AND_THREAD_IDS = "memory_log_show_process_and_thread_ids";
        static final String SHOW_PACKAGE_AND_APP_NAME = "memory_log_show_package_and_app_name";
        static final String SHOW_PRIORITY = "memory_log_show_priority";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        edtSearch = findViewById(R.id.edt_search);
        tbShowAdvanced = findViewById(R.id.tb_show_advanced);
        lyAdvanced = findViewById(R.id.ly_advanced);
        cbCaseSensitive = findViewById(R.id.cb_case_sensitive);
        cbShowTime = findViewById(R.id.cb_show_time);
        cbShowProcessAndThreadIds = findViewById(R.id.cb_show_process_and_thread_ids);
        cbShowPackageAndAppName = findViewById(R.id.cb_show_package_and_app_name);
        cbShowPriority = findViewById(R.id.cb_show_priority);
        edtMaxLines = findViewById(R.id.edt_max_lines);
        rvLogs = findViewById(R.id.rv_logs);

        // Preferences are loaded before any listener is attached, so setting the checkboxes and
        // text here does not schedule a search. The first list comes from onResume.
        loadAdvancedFromPreferences();

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable edt) {
                // Each keystroke restarts the 1-second timer, so the list is reloaded only after
                // typing pauses.
                startSearchTimer(SEARCH_TIMEOUT);
            }
        });

        tbShowAdvanced.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A ToggleButton toggles its state before onClick runs. So a click that closes the
                // panel searches at once, while a click that opens it only shows the panel.
                if (!tbShowAdvanced.isChecked()) {
                    search();
                }
            }
        });

        tbShowAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // This also fires when search() calls setChecked(false), which is how each search
                // hides the panel.
                LogActivity.this.lyAdvanced.setVisibility(tbShowAdvanced.isChecked() ? View.VISIBLE : View.GONE);
            }
        });

        cbCaseSensitive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                startSearchTimer(SEARCH_TIMEOUT);
            }
        });

        // Limits typed values to 1..10000. The field can still be emptied, and that case is
        // handled in getMaxLinesFromTextEdit.
        edtMaxLines.setFilters(new InputFilter[]{new InputFilterMinMax("1", String.valueOf(10000))});


        edtMaxLines.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable edt) {
                startSearchTimer(SEARCH_TIMEOUT_EXTENDED);
            }
        });

        edtMaxLines.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focusing the field cancels any pending search. Otherwise the search could fire
                // and collapse the panel while the user is editing; typing starts the timer again.
                if (b){
                    stopSearchTimer();
                }
            }
        });

        cbShowTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                startSearchTimer(SEARCH_TIMEOUT);
            }
        });

        cbShowProcessAndThreadIds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                startSearchTimer(SEARCH_TIMEOUT);
            }
        });

        cbShowPackageAndAppName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                startSearchTimer(SEARCH_TIMEOUT);
            }
        });

        cbShowPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                startSearchTimer(SEARCH_TIMEOUT);
            }
        });


        // The adapter is created once and reused, and each search gives it a new list.
        logAdapter = new LogAdapter(getLayoutInflater());
        rvLogs.setLayoutManager(new LinearLayoutManager(this));
        rvLogs.addOnItemTouchListener(new RecyclerViewItemTouchListener(this, rvLogs, new RecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, int position) {

            }

            @Override
            public void onLongClick(View view, final int position) {
                // A long press on any row copies every line currently shown, not just the pressed
                // row.
                copyFilteredLogs();
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        search();
    }

    /**
     * The TimerTask runs on the Timer's own background thread. It posts search() to the main
     * looper because search() touches views.
     */
    private void startSearchTimer(int time){
        stopSearchTimer();
        mSearchTimer = new Timer();
        mSearchTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        search();
                    }
                });
            }
        }, time);
    }

    private void stopSearchTimer(){
        if (mSearchTimer != null){
            // cancel drops the scheduled task and ends the timer's thread; purge clears cancelled
            // tasks from its queue.
            mSearchTimer.cancel();
            mSearchTimer.purge();
        }
    }

    protected void search(){
        // Unchecking the toggle fires its change listener, which hides the advanced panel.
        tbShowAdvanced.setChecked(false);
        // The options are saved on every search, so the current choices persist even if the screen
        // closes before the next one.
        saveAdvancedToPreferences();
        // Each combined checkbox is passed for two flags: one for both process and thread ids, the
        // other for both package and app name.
        List<String> logs = Log.getLatestLogsFromMemory(
                cbShowTime.isChecked(),
                cbShowProcessAndThreadIds.isChecked(),
                cbShowProcessAndThreadIds.isChecked(),
                cbShowPackageAndAppName.isChecked(),
                cbShowPackageAndAppName.isChecked(),
                cbShowPriority.isChecked());

        List<String> filteredLogs = new ArrayList<>();

        // If the text contains "|", its terms are ORed; otherwise, if it contains "&", they are
        // ANDed; otherwise it is a single term. "|" takes precedence, and any "&" in that text is
        // matched literally. Each term is trimmed. "error|!net" shows lines that contain "error"
        // or lack "net", and "a & !b" shows lines that contain "a" but not "b".
        if (!edtSearch.getText().toString().isEmpty()) {
            for (String log : logs) {
                // When case does not matter, both the line and the filter are lowercased with
                // Locale.US.
                String logFiltered = cbCaseSensitive.isChecked() ? log : log.toLowerCase(Locale.US);
                String filter = cbCaseSensitive.isChecked() ? edtSearch.getText().toString() : edtSearch.getText().toString().toLowerCase(Locale.US);
                String[] filters;
                boolean isAnd = false;
                if (filter.contains("|")) {           // OR
                    filters = filter.split("\\|");
                } else if (filter.contains("&")) {    // AND
                    isAnd = true;
                    filters = filter.split("&");
                } else {
                    filters = new String[]{filter};
                }

                // For AND, show starts true and the first failing term clears it. For OR, it
                // starts false and the first satisfied term sets it.
                boolean show = isAnd;
                for (String f : filters) {
                    f = f.trim();
                    // A leading "!" negates the condition
                    boolean oppositeCondition = f.startsWith("!");
                    if (oppositeCondition) {
                        f = f.substring(1).trim();
                    }
                    boolean logContainsFilter = logFiltered.contains(f);
                    if (isAnd) { // AND
                        if (oppositeCondition && logContainsFilter || !oppositeCondition && !logContainsFilter) {
                            show = false;
                            break;
                        }
                    } else { // OR
                        if (!oppositeCondition && logContainsFilter || oppositeCondition && !logContainsFilter) {
                            show = true;
                            break;
                        }
                    }
                }

                if (show) {
                    filteredLogs.add(log);
                }
            }
        } else {
            // No filters
            filteredLogs = logs;
        }

        // The newest lines are kept: with 250 matches and a cap of 100, the sublist covers indices
        // 150..249. subList returns a view backed by the full list.
        int maxLines = getMaxLinesFromTextEdit();
        if (filteredLogs.size() > maxLines) {
            filteredLogs = filteredLogs.subList(filteredLogs.size() - maxLines, filteredLogs.size());
        }
        subFilteredLogs = filteredLogs;

        logAdapter.setLogs(filteredLogs);
        rvLogs.setAdapter(logAdapter);
        if (!logs.isEmpty()) {
            rvLogs.smoothScrollToPosition(logs.size() - 1);    // Scroll to bottom
        }
    }

    private int getMaxLinesFromTextEdit(){
        // An empty field means 10000. Any other text has already passed InputFilterMinMax.
        return edtMaxLines.getText().toString().isEmpty() ? 10000 : Integer.parseInt(edtMaxLines.getText().toString());
    }

    private void loadAdvancedFromPreferences(){
        cbCaseSensitive.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREFERENCE_KEYS.CASE_SENSITIVE, PREFERENCE_DEFAULTS.CASE_SENSITIVE));
        edtMaxLines.setText(String.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getInt(PREFERENCE_KEYS.MAX_LINES, PREFERENCE_DEFAULTS.MAX_LINES)));
        cbShowTime.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREFERENCE_KEYS.SHOW_TIME, PREFERENCE_DEFAULTS.SHOW_TIME));
        cbShowProcessAndThreadIds.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREFERENCE_KEYS.SHOW_PROCESS_AND_THREAD_IDS, PREFERENCE_DEFAULTS.SHOW_PROCESS_AND_THREAD_IDS));
        cbShowPackageAndAppName.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREFERENCE_KEYS.SHOW_PACKAGE_AND_APP_NAME, PREFERENCE_DEFAULTS.SHOW_PACKAGE_AND_APP_NAME));
        cbShowPriority.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREFERENCE_KEYS.SHOW_PRIORITY, PREFERENCE_DEFAULTS.SHOW_PRIORITY));
    }

    private void saveAdvancedToPreferences(){
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREFERENCE_KEYS.CASE_SENSITIVE, cbCaseSensitive.isChecked()).apply();
        // The effective value is stored, so an empty field is saved as 10000.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREFERENCE_KEYS.MAX_LINES, getMaxLinesFromTextEdit()).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREFERENCE_KEYS.SHOW_TIME, cbShowTime.isChecked()).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREFERENCE_KEYS.SHOW_PROCESS_AND_THREAD_IDS, cbShowProcessAndThreadIds.isChecked()).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREFERENCE_KEYS.SHOW_PACKAGE_AND_APP_NAME, cbShowPackageAndAppName.isChecked()).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREFERENCE_KEYS.SHOW_PRIORITY, cbShowPriority.isChecked()).apply();
    }

    /**
     * Each line is followed by CRLF, and the clip label is the app's label. If no search has run
     * yet, empty text is copied.
     */
    private void copyFilteredLogs(){
        StringBuilder filteredLogs = new StringBuilder();
        if (subFilteredLogs != null){
            for (String log : subFilteredLogs){
                filteredLogs.append(log).append("\r\n");
            }
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getApplicationInfo().loadLabel(getPackageManager()).toString(), filteredLogs.toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "Log copy done", Toast.LENGTH_SHORT).show();
    }
}
