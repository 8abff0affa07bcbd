/*
 * Lists missed calls newest first, grouped under day headings, and opens a call's snapshot on tap.
 * Tapping a call that has a snapshot asks UCFServiceManager for it and sets a pending flag. The
 * next onMissedCallsUpdated callback is taken as the answer and opens MissedCall, while any other
 * update just rebuilds the list. onResume clears the missed-call notification and marks the screen
 * visible before building the list; onStop clears that mark and removes the listener added in
 * onStart.
 */
package it.norbero.callforwarding_app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MissedCalls extends UCFGenericActivity implements IServiceListener {

    RecyclerView rvService;
    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();


    Bitmap missedCallImageBitmap;

    /**
     * Pending snapshot request: set, together with the call id, when a request starts, and cleared
     * when the answer arrives or the user declines a forced request.
     */
    boolean missedCallImageRequested = false;
    String requestedImageMissedCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missed_calls);

        // The camera icon marks rows whose call has a snapshot.
        missedCallImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera);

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
        UCFAppService.getInstance().removeMissedCallNotification();
        UCFCustoms.getInstance().setMissedCallActivityVisible(true);
        populateList();
    }

    private void populateList() {
        // With no missed calls, only the empty-state view is shown, and the rows and adapter are
        // left as they were.
        if(UCFServiceManager.getInstance().getAllMissedCalls().isEmpty())
            findViewById(R.id.no_call_view).setVisibility(View.VISIBLE);
        else
        {
            findViewById(R.id.no_call_view).setVisibility(View.GONE);
            List<UCFMissedCall> missedCalls = UCFServiceManager.getInstance().getAllMissedCalls();
            // Sorting by date, newest first, makes the day differences non-decreasing down the
            // list, which the heading logic below relies on.
            Collections.sort(missedCalls, (o1, o2) -> o2.getDateTime().compareTo(o1.getDateTime()));

            serviceRecyclerViewItems.clear();
            // Starts at -1 so the first call always gets a heading, even when it is from today.
            long previousDays = -1;
            for(UCFMissedCall missedCall : missedCalls)
            {
                boolean isNewTitle = false;
                // Both dates are set to midnight so the difference counts calendar days. If either
                // is null, the call counts as today (difference 0).
                Date eventDate = UCFUtils.setDateToMidnight(missedCall.getDateTime());
                Date now = UCFUtils.setDateToMidnight(Calendar.getInstance().getTime());
                long difference = 0;
                if (now != null && eventDate != null) {
                    long diff = now.getTime() - eventDate.getTime();
                    difference = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                }
                // A heading is added whenever the call is further back than the last heading's
                // day. Example: calls from today, today and two days ago give differences 0, 0 and
                // 2, producing a today heading, two rows, a dated heading and one row.
                if(difference>previousDays)
                    isNewTitle = true;

                if(isNewTitle)
                {
                    previousDays=difference;
                    if(difference==0)
                        serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, getString(R.string.cf_today)));
                    else
                        serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, missedCall.getMediumLocalDateString(false)));
                }

                // The subtitle is the caller name wrapped in italic markup, or null when there is
                // no caller; the camera icon appears only when a snapshot is available.
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(missedCall.getId(), ServiceRecyclerViewItem.Type.CONTENT, missedCall.getServiceName(), missedCall.getCaller()==null||missedCall.getCaller().isEmpty()?null:getString(R.string.cf_from)+": <i>"+missedCall.getCaller()+"</i>", missedCall.getShortLocalTimeString(), null, null, missedCall.isSnapshotAvailable()?missedCallImageBitmap:null, missedCall.getTime()));
            }

            ServiceRecyclerViewAdapter ServiceRecyclerViewAdapter = new ServiceRecyclerViewAdapter(serviceRecyclerViewItems, this, new ServiceRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onClick(int position) {
                    requestMissedCallSnapshot(position);
                }

                @Override
                public void onRightImageClick(int position) {
                    requestMissedCallSnapshot(position);
                }
            });
            rvService.setAdapter(ServiceRecyclerViewAdapter);
        }
    }

    private void requestMissedCallSnapshot(int position) {
        String mCallId = serviceRecyclerViewItems.get(position).getId();
        UCFMissedCall missedCall = UCFServiceManager.getInstance().getMissedCall(mCallId);

        // A tap on a call without a snapshot, or on a call no longer found, does nothing.
        if(missedCall != null && missedCall.isSnapshotAvailable())
        {
            UCFProgressDialog.getInstance().show(this);
            missedCallImageRequested = true;
            requestedImageMissedCallId = mCallId;

            // The first request is not forced. For any result other than NO_REMOTE_MODE, the
            // progress dialog and the pending flag stay until onMissedCallsUpdated arrives.
            UCFServiceManager.RequestMissedCallResp requestMissedCallRes = UCFServiceManager.getInstance().requestMissedCallSnapshot(mCallId, false);
            // If remote mode is not available, the user can still force the request. Answering No
            // closes the progress dialog and clears the pending request flag.
            if(requestMissedCallRes == UCFServiceManager.RequestMissedCallResp.NO_REMOTE_MODE)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.dlg_the_device_may_not_be_reachable)
                        .setCancelable(false)
                        .setTitle(R.string.home_missed_call)
                        .setPositiveButton(R.string.button_yes, (dialog, id) -> {
                            // Yes repeats the request as a forced one, keeping the progress dialog
                            // and the pending flag for the coming update.
                            UCFServiceManager.getInstance().requestMissedCallSnapshot(mCallId, true);
                        })
                        .setNegativeButton(R.string.button_no, (dialog, id) -> {
                            missedCallImageRequested = false;
                            UCFProgressDialog.getInstance().dismiss();
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void onMissedCallsUpdated() {

        // While a request is pending, the update is treated as its answer. The flag is cleared
        // first so that later updates rebuild the list again.
        if(missedCallImageRequested)
        {
            missedCallImageRequested = false;
            UCFProgressDialog.getInstance().dismiss();

            Bundle mBundle = new Bundle();
            mBundle.putString(MissedCall.BUNDLE_MISSED_CALL_ID, requestedImageMissedCallId);
            Intent iMissedCall = new Intent();
            iMissedCall.setClass(this, MissedCall.class);
            iMissedCall.putExtras(mBundle);
            // Opens the detail screen for the requested call id under request code 668.
            startActivityForResult(iMissedCall, 668);
        }
        else
            populateList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the visible mark set in onResume and stops update callbacks.
        UCFCustoms.getInstance().setMissedCallActivityVisible(false);
        UCFServiceManager.getInstance().removeListener(this);
    }

}
