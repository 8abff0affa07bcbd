/*
 * Lists calling-station contacts and starts a video call to the one the user taps. The list is
 * rebuilt from UCFServiceManager on every resume and whenever the manager reports updated
 * contacts. The listener is registered only between onStart and onStop. Tapping a content row
 * checks for an ongoing phone call and for the service status, then places the call; on success it
 * opens AutoInsertion and closes this screen.
 */
package it.norbero.callforwarding_app;

import android.app.AlertDialog;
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
import it.norbero.callforwarding_app.views.TopLineDecoration;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutoInsertions extends UCFGenericActivity implements IServiceListener {

    RecyclerView rvService;

    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();

    /**
     * Decoded once in onCreate and shared by every content row.
     */
    Bitmap autoInsertionBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_insertions);

        autoInsertionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.auto_insertion);

        rvService = findViewById(R.id.rv_service);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rvService.setLayoutManager(mLayoutManager);
        rvService.setHasFixedSize(true);
        rvService.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvService.addItemDecoration(new TopLineDecoration( this ));
    }

    @Override
    protected void onStart() {
        super.onStart();
        UCFServiceManager.getInstance().addListener( this );
    }

    @Override
    public void onResume() {
        super.onResume();

        populateList();
    }

    /**
     * Rebuilds serviceRecyclerViewItems from scratch, so repeated calls do not duplicate rows.
     * With no contacts, the adapter is removed and the placeholder view is shown.
     */
    private void populateList() {
        List<UCFServiceContact> contacts = UCFServiceManager.getInstance().getAllContacts(Collections.singletonList("calling_station"), true);
        if( contacts.isEmpty() ) {
            serviceRecyclerViewItems.clear();
            rvService.setAdapter(null);
            findViewById(R.id.no_device_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_device_view).setVisibility(View.GONE);

            // Records the services that already have a title row, so a SER_1060 service gets its
            // title just before its first contact. Take A1 and A2 of service S and B1 of service
            // T, in the order A1, B1, A2, with both services SER_1060: the rows come out as S, A1,
            // T, B1, A2. Contacts of other service types get no title.
            List<UCFService> previousServices = new ArrayList<>();

            serviceRecyclerViewItems.clear();
            for (UCFServiceContact contact : contacts) {
                UCFService contactService = UCFServiceManager.getInstance().getServiceById( contact.getServiceId() );
                // Contacts whose service cannot be found are left out of the list.
                if( contactService != null ) {
                    if (contactService.getType() == UCFService.Type.SER_1060 && !previousServices.contains(contactService)) {
                        previousServices.add(contactService);
                        serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, contactService.getName()));
                    }

                    serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                            contact.getId(),
                            ServiceRecyclerViewItem.Type.CONTENT,
                            contact.getName(),
                            null,
                            null,
                            null,
                            null,
                            autoInsertionBitmap,
                            null));
                }
            }

            ServiceRecyclerViewAdapter serviceRecyclerViewAdapter = new ServiceRecyclerViewAdapter(serviceRecyclerViewItems, this, new ServiceRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onClick(int order) {
                    // order is used as an index into serviceRecyclerViewItems, and both callbacks
                    // ignore title rows.
                    if (serviceRecyclerViewItems.get(order).getType() == ServiceRecyclerViewItem.Type.CONTENT) {
                        startAutoinsertion(order);
                    }
                }

                @Override
                public void onRightImageClick(int order) {
                    if (serviceRecyclerViewItems.get(order).getType() == ServiceRecyclerViewItem.Type.CONTENT) {
                        startAutoinsertion(order);
                    }
                }
            });
            rvService.setAdapter(serviceRecyclerViewAdapter);
        }
    }

    private void startAutoinsertion(int order) {
        Log.d("[AutoInsertions] Performing auto-insertion...");
        // Refused while a phone call is active, with a short toast.
        if (UCFCallManager.getInstance().isPhoneCallActive()) {
            Log.w("[AutoInsertions] Unable to perform auto-insertion during an active phone call!");
            Toast.makeText(getApplicationContext(), getString(R.string.cf_cctv_alert_phonecall), Toast.LENGTH_SHORT).show();
        } else {
            String contactId = serviceRecyclerViewItems.get(order).getId();
            // With status 1 the call is placed directly; any other status first asks for
            // confirmation, and only OK places the call. In both paths AutoInsertion opens only if
            // callContact returns true, and this list then finishes.
            if (UCFServiceManager.getInstance().getServiceStatus(contactId) == 1) {
                if (UCFCallManager.getInstance().callContact(contactId)) {
                    startActivity(new Intent().setClass(this, AutoInsertion.class));
                    finish();
                }
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder
                        .setMessage(R.string.cf_cctv_alert_no_callfw_enabled)
                        .setCancelable(true)
                        .setTitle(R.string.home_cctv)
                        .setPositiveButton(R.string.button_ok,
                                (dialog, whichButton) -> {
                                    if (UCFCallManager.getInstance().callContact(contactId)) {
                                        startActivity(new Intent().setClass(this, AutoInsertion.class));
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.button_no,
                                (dialog, id) -> {});
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    @Override
    public void onContactsUpdated() {
        populateList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters, so contact updates no longer rebuild the list while the screen is stopped.
        UCFServiceManager.getInstance().removeListener( this );
    }
}
