/*
 * Shows the stored alarms newest first, grouped under day headings, and lets the user start an
 * emergency call or auto-insertion from an alarm. populateList rebuilds the list on every resume
 * and whenever the service manager reports updated alarms through IServiceListener. The listener
 * is registered in onStart and removed in onStop, while the visibility flag in UCFCustoms is set
 * in onResume and cleared in onStop. A tap maps the row index back to an alarm id, then to its
 * service and a matching contact. A successful call replaces this screen with the in-call or
 * auto-insertion screen.
 */
package it.norbero.callforwarding_app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_3X;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Alarms extends UCFGenericActivity implements IServiceListener {

    RecyclerView rvService;
    /**
     * Both icons are decoded once in onCreate and reused for every matching row.
     */
    Bitmap emergencyCallBitmap;
    Bitmap emergencyAutoInsertionBitmap;

    /**
     * Day titles and alarm rows are mixed in this list, so click indexes from the adapter refer to
     * it and not to the alarm list.
     */
    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms);

        emergencyCallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emergency_call);
        emergencyAutoInsertionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emergency_auto_insertion);

        rvService = findViewById(R.id.rv_service);
        rvService.setLayoutManager(new LinearLayoutManager(this));
        rvService.setHasFixedSize(true);
        rvService.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        UCFServiceManager.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the screen dismisses the pending alarm notification before the list is rebuilt.
        UCFAppService.getInstance().removeAlarmNotification();
        UCFCustoms.getInstance().setAlarmsActivityVisible(true);
        populateList();
    }

    private void populateList() {
        // With no alarms, only the empty-state view changes; the row list and the adapter are left
        // as they are.
        if (UCFServiceManager.getInstance().getAllAlarms().isEmpty()) {
            findViewById(R.id.no_alarm_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_alarm_view).setVisibility(View.GONE);

            List<UCFAlarm> alarms = UCFServiceManager.getInstance().getAllAlarms();
            // The sort runs descending by date-time, so the day offsets computed below never
            // decrease along the loop.
            Collections.sort(alarms, (a1, a2) -> a2.getDateTime().compareTo(a1.getDateTime()));

            serviceRecyclerViewItems.clear();
            // Starting at -1 makes the first alarm always open a section.
            long lastDays = -1;
            for (UCFAlarm alarm : alarms) {
                Date alarmDate = UCFUtils.setDateToMidnight(alarm.getDateTime());
                Date todayDate = UCFUtils.setDateToMidnight(Calendar.getInstance().getTime());
                long days = 0;
                if (todayDate != null && alarmDate != null) {
                    // Counts whole days between the two midnights. For example, yesterday 23:00
                    // against today 08:00 gives midnights 24 hours apart, so 1. If either date is
                    // null, the alarm counts as today.
                    days = TimeUnit.DAYS.convert(todayDate.getTime() - alarmDate.getTime(), TimeUnit.MILLISECONDS);
                }
                // Because days only grow along the sorted list, a title is added at each change.
                // Alarms 0, 0 and 2 days old get "today" before the first one and a date title
                // before the third.
                boolean isNewSection = days > lastDays;

                if (isNewSection) {
                    lastDays = days;
                    if (lastDays == 0)
                        serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, getString(R.string.cf_today)));
                    else
                        serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, alarm.getMediumLocalDateString(false)));
                }

                String contactText = null;
                UCFService service = UCFServiceManager.getInstance().getServiceById(alarm.getServiceId());
                // The alarm type text is shown only for SER_1060 services or the two 1760 devices.
                // Otherwise only the state can appear in the subtitle.
                if (service != null && (service.getType() == UCFService.Type.SER_1060 || service.getDevice() instanceof UCFDevice1760_3X || service.getDevice() instanceof UCFDevice1760_1X))
                    contactText = alarmTypeToLocalizedString(alarm.getType());

                String alarmStateText = null;
                // Only the "reset" state produces text; any other or null state adds nothing.
                if (alarm.getState() != null && alarm.getState().equals("reset"))
                    alarmStateText = getString(R.string.cf_alarm_state_reset).toLowerCase();

                // Subtitle: null when both parts are null, the state text S alone without a type
                // text, and type text T with state text S gives "T (S)". The right image prefers
                // the emergency call icon over the auto-insertion one.
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                        alarm.getId(),
                        ServiceRecyclerViewItem.Type.CONTENT,
                        alarm.getShownSender(),
                        contactText == null ? alarmStateText : alarmStateText != null ? contactText + " (" + alarmStateText + ")" : contactText,
                        alarm.getShortLocalTimeString(),
                        null,
                        null,
                        alarm.isEmergencyCallEnabled() ? emergencyCallBitmap : alarm.isEmergencyAutoInsertionEnabled() ? emergencyAutoInsertionBitmap : null,
                        alarm.getTime()));
            }

            // Tapping a row and tapping its right image take the same path.
            ServiceRecyclerViewAdapter adapter = new ServiceRecyclerViewAdapter(serviceRecyclerViewItems, this, new ServiceRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onClick(int clickedItemIndex) {
                    onItemClick(clickedItemIndex);
                }

                @Override
                public void onRightImageClick(int clickedItemIndex) {
                    onItemClick(clickedItemIndex);
                }
            });
            rvService.setAdapter(adapter);
        }
    }

    /**
     * Uses the type's numeric value as an index into cf_alarm_types. A value outside the array's
     * bounds throws ArrayIndexOutOfBoundsException.
     */
    private String alarmTypeToLocalizedString(UCFAlarm.Type value) {
        String[] itemsArray = getResources().getStringArray(R.array.cf_alarm_types);
        return itemsArray[value.getValue()];
    }

    private void onItemClick(int clickedItemIndex) {
        ServiceRecyclerViewItem item = serviceRecyclerViewItems.get(clickedItemIndex);
        UCFAlarm alarm = UCFServiceManager.getInstance().getAlarmById(item.getId());
        // The alarm is looked up again by id. A row reacts only if its alarm still exists and has
        // emergency call or auto-insertion enabled.
        if (alarm != null && (alarm.isEmergencyCallEnabled() || alarm.isEmergencyAutoInsertionEnabled()))
            startEmergencyCallOrAutoinsertion(clickedItemIndex);
    }

    private void startEmergencyCallOrAutoinsertion(int itemIndex) {
        Log.d("[Alarms] Performing emergency call/auto-insertion...");

        UCFCallManager callManager = UCFCallManager.getInstance();
        // Refuses to start while a phone call is active and tells the user with a toast.
        if (callManager.isPhoneCallActive()) {
            Log.w("[Alarms] Unable to perform emergency call/auto-insertion during an active phone call!");
            Toast.makeText(getApplicationContext(), getString(R.string.cf_intercom_alert_phonecall), Toast.LENGTH_SHORT).show();
            return;
        }

        String serviceRecyclerViewItemId = serviceRecyclerViewItems.get(itemIndex).getId();
        UCFAlarm alarm = UCFServiceManager.getInstance().getAlarmById(serviceRecyclerViewItemId);
        if (alarm != null) {
            UCFService emergencyService = UCFServiceManager.getInstance().getServiceById(alarm.getServiceId());
            if (emergencyService != null) {
                // Emergency call wins over auto-insertion when both are enabled, matching the icon
                // chosen in populateList. The contact must also match the alarm's topological
                // code.
                UCFServiceContact emergencyContact = emergencyService
                        .getContactByCallTypeAndTopologicalCode(alarm.isEmergencyCallEnabled() ? "emergency_call" : "emergency_auto_insertion", alarm.getTopologicalCode());
                if (emergencyContact != null) {
                    Log.d("[Alarms] Starting emergency call/auto-insertion...");
                    String contactId = emergencyContact.getId();
                    // This screen finishes and the InCall or AutoInsertion screen starts only when
                    // callContact reports success. A false result leaves the user here with no
                    // message.
                    if (callManager.callContact(contactId)) {
                        Intent intent = new Intent(this, alarm.isEmergencyCallEnabled() ? InCall.class : AutoInsertion.class);
                        finish();
                        startActivity(intent);
                    }
                } else {
                    Log.e("[Alarms] Contact for emergency call/auto-insertion does not exist!");
                }
            } else {
                Log.e("[Alarms] Service for emergency call/auto-insertion does not exist!");
            }
        } else {
            Log.e("[Alarms] Wrong serviceRecyclerViewItemId!");
        }
    }

    @Override
    public void onAlarmsUpdated() {
        // Each update from the service manager rebuilds the whole list and sets a new adapter.
        populateList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onResume and onStart: the visibility flag is cleared and updates stop arriving
        // while the screen is not shown.
        UCFCustoms.getInstance().setAlarmsActivityVisible(false);
        UCFServiceManager.getInstance().removeListener(this);
    }
}
