/*
 * Lists contacts the user can call, grouped into a smartphone section and one section per SER_1060
 * service, and starts a call when a contact row is tapped. populateList rebuilds the whole row
 * list and a new adapter from UCFServiceManager each time it runs: on resume, on every change to
 * the search text, when the service manager reports contact updates, and after a service heading
 * is toggled. shownServiceId and searchedText are the shared state that shapes each rebuild. The
 * listener is added in onStart and removed in onStop, so contact updates only refresh the list
 * while the activity is started.
 */
package it.norbero.callforwarding_app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_app.views.TopLineDecoration;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Intercoms extends UCFGenericActivity implements IServiceListener {

    RecyclerView rvService;
    EditText edtSearch;
    ImageView imgSearch;
    /**
     * Rows currently shown; this list is handed to the adapter and click positions are looked up
     * in it, so it has to match what the adapter displays.
     */
    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();

    Bitmap arrowUpBitmap;
    Bitmap arrowDownBitmap;
    Bitmap smartphoneBitmap;
    Bitmap intercomBitmap;

    /**
     * Id of the SER_1060 service whose contacts are expanded, or the empty string when none is; it
     * starts empty in onCreate and is toggled by tapping a service heading.
     */
    String shownServiceId;

    /**
     * searchStarted decides what the back key does; searchedText is the filter passed to
     * getAllContacts and is empty when no search is running.
     */
    boolean searchStarted = false;
    String searchedText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercoms);

        // Icons are decoded once here and reused by every rebuild: the arrows mark expanded or
        // collapsed service headings, and the other two mark contact rows.
        arrowUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up);
        arrowDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);
        smartphoneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.smartphone);
        intercomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intercom);

        shownServiceId = "";

        rvService = findViewById(R.id.rv_service);
        rvService.setLayoutManager(new LinearLayoutManager(this));
        rvService.setHasFixedSize(true);
        rvService.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvService.addItemDecoration(new TopLineDecoration(this));

        edtSearch = findViewById(R.id.search_edit);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit, including the clearing done by stopSearch, stores the new text and
                // rebuilds the list with it as the filter.
                searchedText = edtSearch.getText().toString();
                populateList();
            }
        });
        // The field starts hidden but, being INVISIBLE rather than GONE, keeps its space in the
        // layout; tapping the search icon opens it.
        edtSearch.setVisibility(View.INVISIBLE);

        imgSearch = findViewById(R.id.img_search);
        imgSearch.setOnClickListener(v->{
            startSearch();
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so onContactsUpdated only fires while the activity
        // is started.
        UCFServiceManager.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        populateList();
    }

    private void populateList()
    {
        // The list is rebuilt from scratch each time, so previous rows, headings and expansion
        // icons never carry over.
        serviceRecyclerViewItems.clear();

        // The smartphone section gets a heading only when at least one smartphone contact matches
        // the search text.
        List<UCFServiceContact> smartphones = UCFServiceManager.getInstance().getAllContacts(Arrays.asList("smartphone"), searchedText, false);
        if(!smartphones.isEmpty())
        {
            serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, getString(R.string.intercom_smartphones)));

            for(UCFServiceContact contact : smartphones)
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(contact.getId(), ServiceRecyclerViewItem.Type.CONTENT, contact.getName(), null, null, null, null, smartphoneBitmap, null));
        }

        List<UCFServiceContact> intercoms = UCFServiceManager.getInstance().getAllContacts(Arrays.asList("intercom"), searchedText, false);
        List<UCFService> intercomServices = new ArrayList<>();
        // A service heading is inserted before the first contact seen for each SER_1060 service,
        // and the contains check keeps it to one heading per service.
        for (UCFServiceContact contact : intercoms) {
            UCFService service = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
            if(service.getType() == UCFService.Type.SER_1060 && !intercomServices.contains(service)) {
                intercomServices.add(service);
                Bitmap icon = null;
                // Expansion only applies when more than one SER_1060 service exists. In that case
                // each heading carries an up arrow when expanded and a down arrow otherwise. With
                // a single service the heading has no icon.
                if(UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_1060).size()>1)
                    icon = shownServiceId.equals(service.getId()) ? arrowUpBitmap : arrowDownBitmap;
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(service.getId(), ServiceRecyclerViewItem.Type.TITLE, service.getName(), null, null, null, null, icon, null));
            }
            // A contact row is added when its service is the expanded one, or when exactly one
            // SER_1060 service exists, in which case its contacts are always listed. Example: with
            // services A and B and shownServiceId "A", A's heading shows the up arrow and its
            // contacts, while B's heading shows the down arrow and its contacts stay hidden.
            if(contact.getServiceId().equals(shownServiceId) || UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_1060).size()==1)
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(contact.getId(), ServiceRecyclerViewItem.Type.CONTENT, contact.getName(), null, null, null, null, intercomBitmap, null));
        }

        // A tap on the row and a tap on its right-hand image both go through onItemClick.
        ServiceRecyclerViewAdapter ServiceRecyclerViewAdapter = new ServiceRecyclerViewAdapter(serviceRecyclerViewItems, this, new ServiceRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                onItemClick(position);
            }

            @Override
            public void onRightImageClick(int position) {
                onItemClick(position);
            }
        });
        rvService.setAdapter(ServiceRecyclerViewAdapter);
    }


    private void onItemClick(int position)
    {
        ServiceRecyclerViewItem item = serviceRecyclerViewItems.get(position);
        // Headings toggle expansion; any other row is treated as a contact to call.
        if (item.getType() == ServiceRecyclerViewItem.Type.TITLE) {
            // Headings without an id are not toggled. Tapping the expanded service collapses it
            // back to the empty id. Tapping another service expands that one and collapses the
            // previous one, since only one id is kept.
            if(item.getId() != null) {
                if (shownServiceId.equals(item.getId()))
                    shownServiceId = "";
                else
                    shownServiceId = item.getId();

                // The rebuild runs 10 ms later through the UI dispatcher, so the adapter is not
                // replaced while it is still delivering this click.
                UIThreadDispatcher.dispatchDelayed(() -> {
                    populateList();
                }, 10);
            }
        }
        else
            startIntercom(position);
    }

    private void startIntercom(int position)
    {
        Log.d("[Intercoms] Performing intercom call...");

        // Do not perform the call if there is an active phone call
        if(UCFCallManager.getInstance().isPhoneCallActive()) {
            Log.w("[Intercoms] Unable to perform intercom during an active phone call!");
            Toast.makeText(getApplicationContext(), getString(R.string.cf_intercom_alert_phonecall), Toast.LENGTH_SHORT).show();
            return;
        }

        // For contact rows the item id is the contact id set in populateList.
        String contactId = serviceRecyclerViewItems.get(position).getId();

        // callContact reports whether the call started. Only then is this activity finished and
        // the in-call screen opened; otherwise the user stays on the list.
        if(UCFCallManager.getInstance().callContact(contactId))
        {
            // Show the InCall activity
            Intent iInCall = new Intent(this, InCall.class);
            finish();
            startActivity(iInCall);
        }
    }


    private void startSearch()
    {
        // The edit field is made visible before showKeyboard runs, because requestFocus on a
        // hidden view fails and no keyboard would appear.
        imgSearch.setVisibility(View.GONE);
        edtSearch.setVisibility(View.VISIBLE);
        showKeyboard(edtSearch);
        searchStarted = true;
    }

    private void stopSearch()
    {
        hideKeyboard(edtSearch);
        imgSearch.setVisibility(View.VISIBLE);
        edtSearch.setVisibility(View.INVISIBLE);
        // Clearing the text fires afterTextChanged, which rebuilds with the text it reads.
        // searchedText is reset here as well, so the explicit rebuild below also runs unfiltered.
        edtSearch.setText("");
        searchedText = "";
        searchStarted = false;
        populateList();
    }

    public void showKeyboard(final EditText editText) {

        // Nothing happens unless the field takes focus. The keyboard request is posted 200 ms
        // later and is skipped if the input method service is unavailable.
        if (editText != null && editText.requestFocus()) {
            editText.postDelayed(() -> {
                InputMethodManager lManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (lManager != null)
                    lManager.showSoftInput(editText, 0);
            }, 200);
        }
    }

    private void hideKeyboard(EditText edtSearch) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        }
    }

    @Override
    public void onContactsUpdated() {
        populateList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        UCFServiceManager.getInstance().removeListener(this);
    }

    @Override
    public void onBackPressed() {
        // While a search is open, back closes it and restores the full list instead of leaving the
        // activity.
        if(searchStarted)
            stopSearch();
        else
            super.onBackPressed();
    }
}
