/*
 * Shows up to four active cloud services as clickable labels, opens a chosen one in the Service
 * screen, and adds a service by scanning a QR code. The add button checks the service limit and
 * starts a scan. onQRCodeScanned validates the scanned device and code, stores the device through
 * InstallationMaintenance, points the cloud manager at it and asks for confirmation before calling
 * activateService. On success, either updateChannelFlags or a confirmation dialog leads to
 * getDeviceChannels, which reloads services from the cloud, redraws the labels through
 * updateServices and may sync the low-power channel flag. The services list is shared by
 * updateServices and onClick, so list positions must match label numbers.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen built on the QR scan activity, so the scan result arrives through the onQRCodeScanned
 * override.
 */
public class Services extends UCFQRCodeScanActivity implements View.OnClickListener{

    /**
     * Active cloud services sorted by name; index i belongs to label tv_channel(i+1).
     * updateServices replaces the whole list on every refresh.
     */
    List<UCFService> services;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.services);

        services = new ArrayList<>();

        // All four labels share one listener; onClick maps the clicked label's id to a list index.
        findViewById(R.id.tv_channel1).setOnClickListener(this);
        findViewById(R.id.tv_channel2).setOnClickListener(this);
        findViewById(R.id.tv_channel3).setOnClickListener(this);
        findViewById(R.id.tv_channel4).setOnClickListener(this);

        findViewById(R.id.add_button).setOnClickListener(v -> {
            // The limit is checked before the dialog, so the user is never sent to scan a code
            // that could not be added.
            if(UCFServiceManager.getInstance().isMaxActivatedServicesReached()){
                displayError(R.string.dg_error_max_linked_device_channel_reached);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Services.this);
            // Not cancelable, so the only way out is OK, which starts the scan; its result comes
            // back in onQRCodeScanned.
            builder.setMessage(R.string.settings_services_add_alert).setCancelable(false).setTitle(R.string.cf_info)
                    .setPositiveButton(R.string.button_ok, (dialog, id) -> scanQRCode());

            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Posting to the main looper with a 1 ms delay runs updateServices after onResume has
        // returned, not inside it.
        new Handler(Looper.getMainLooper()).postDelayed(this::updateServices, 1);
    }

    @Override
    public void registrationChanged(ERegistrationStatus registrationStatus){
        // Only an Ok status triggers a refresh; every other status is ignored here.
        if(registrationStatus == ERegistrationStatus.Ok){
            new Handler(Looper.getMainLooper()).postDelayed(this::updateServices, 1);
        }
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();

        // Label numbers map to list positions minus one, e.g. tv_channel3 reads services.get(2).
        switch(v.getId()){
            case R.id.tv_channel1: bundle.putString("service_id", services.get(0).getId());
                break;
            case R.id.tv_channel2: bundle.putString("service_id", services.get(1).getId());
                break;
            case R.id.tv_channel3: bundle.putString("service_id", services.get(2).getId());
                break;
            case R.id.tv_channel4: bundle.putString("service_id", services.get(3).getId());
                break;
        }
        Intent intent = new Intent();

        intent.setClass(this, Service.class);
        intent.putExtras(bundle);
        // Opens the detail screen for the chosen service id under request code 668.
        startActivityForResult(intent, 668);
    }

    @Override
    protected void onQRCodeScanned()
    {
        // The superclass handling runs first; the scannedQRCode field is read right after it.
        super.onQRCodeScanned();

        Log.d("[Services] Scanned QR code ", scannedQRCode);

        // Checks run in order: device, QR code validity, iPerCom redirect, code purpose, then
        // expiry. The first failure shows its dialog and stops.
        UCFDevice device = UCFDevice.convertToDevice(scannedQRCode);
        if(device == null || !device.isValid()){
            displayError(R.string.wizard_error_qrcode_not_valid);
            return;
        }

        if(!device.getUCFQRCode().isValid()){
            displayError(R.string.wizard_error_qrcode_not_valid);
            return;
        }

        // iPerCom codes are not activated here; the user is offered to open another app instead.
        if(device.isIpercom()){ // IPERCOM Device
            showIPerComServiceQRCodeDialog();
            return;
        }

        // Only codes meant for creation plus activation, or for activation alone, go on.
        // Configuration codes get a specific message telling the user the code is the wrong kind;
        // anything else gets the generic invalid error.
        if(!device.getUCFQRCode().isForServiceCreationAndActivation()
                && !device.getUCFQRCode().isForServiceActivation()){

            if(device.getUCFQRCode().isForLocalCompleteConfiguration()
            || device.getUCFQRCode().isForRemoteConfiguration()){
                displayError(R.string.wizard_error_qrcode_cannot_be_used_to_activate_service);
            }else{
                displayError(R.string.wizard_error_qrcode_not_valid);
            }
            return;
        }

        // Expiry is tested after purpose, so an expired configuration code reports the
        // wrong-purpose error, not expiry.
        if(device.isQrCodeExpired()){
            displayError(R.string.wizard_error_qrcode_expired);
            return;
        }

        // The device is kept in shared static state and read back inside the dialog and activation
        // callbacks; a later scan overwrites it.
        InstallationMaintenance.setDevice(device);

        String msg;
        int positiveButtonTextId = R.string.button_yes, negativeButtonTextId = R.string.button_no;
        boolean cancelable = false;
        // Creation codes and admin codes show either an OK-only wait notice or a cancelable admin
        // message. Other activation codes show a message formatted with the code's getFrom()
        // value.
        if(device.getUCFQRCode().isForServiceCreationAndActivation() || device.getUCFQRCode().isFromAdmin()){

            if(device.getUCFQRCode().isForGenericConfiguration() && device.closeQrCodeBeforeContinue()){
                // Zero means no negative button; it is tested before the builder adds one.
                negativeButtonTextId = 0;
                positiveButtonTextId = R.string.button_ok;
                msg = getString(R.string.settings_services_close_qrcode_and_wait);
            }else{
                cancelable = true;
                msg = getString(R.string.settings_services_add_from_admin);
            }
        }else{
            cancelable = true;
            msg = String.format(getString(R.string.settings_services_add_from_master), device.getUCFQRCode().getFrom());
        }

        // Set before the dialog, so the cloud manager already targets this device's MAC and UID
        // when activation runs.
        UCFCloudManager.getInstance(this).setDeviceMacAddress(device.getMacAddress());
        UCFCloudManager.getInstance(this).setDeviceUid(device.getDeviceUID());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(cancelable).setTitle(R.string.cf_info)
                .setPositiveButton(positiveButtonTextId, (dialog, id) -> {

                    // The device is read again from InstallationMaintenance when OK is pressed, so
                    // a cleared value skips activation.
                    if(InstallationMaintenance.getDevice() != null) {

                        UCFProgressDialog.getInstance().show(Services.this);

                        // The second argument is true for activation-only codes and false for
                        // creation-plus-activation codes.
                        InstallationMaintenance.getDevice().activateService(Services.this, device.getUCFQRCode().isForServiceActivation(), new ICloudDeviceActionListener() {

                            @Override
                            public void onActionFailed(int actionResult) {
                                // Each known code dismisses the progress dialog before showing its
                                // message.
                                switch(actionResult)
                                {
                                    case 25:
                                    case 1014:
                                        UCFProgressDialog.getInstance().dismiss();
                                        displayError(R.string.wizard_error_qrcode_not_valid);
                                        break;

                                    case 1015:
                                        UCFProgressDialog.getInstance().dismiss();
                                        displayError(R.string.wizard_error_qrcode_expired);
                                        break;

                                    case 31:
                                        UCFProgressDialog.getInstance().dismiss();
                                        displayWarning(R.string.wizard_error_service_already_activated);
                                        break;

                                    // Falls through to default, so the user sees the limit error
                                    // and then the server-unreachable error.
                                    case 1016:
                                        UCFProgressDialog.getInstance().dismiss();
                                        displayError(R.string.dg_error_max_linked_device_channel_reached);
                                        // Don't break!

                                    default:
                                        UCFProgressDialog.getInstance().dismiss();
                                        displayError(R.string.wizard_error_server_not_reachable);
                                        break;
                                }
                            }

                            @Override
                            public void onActionRequested(Bundle actionRequested) {
                                // The follow-up is driven by the ACTION string; any other value is
                                // ignored.
                                if(actionRequested != null && actionRequested.containsKey("ACTION")){

                                    if(actionRequested.getString("ACTION").equals("SERVICE_CREATED_AND_ACTIVATED")){

                                        // Now ask for channel flags if it's a callForwarder!
                                        UCFDevice retrievedDevice = InstallationMaintenance.getDevice();
                                        if(retrievedDevice != null){
                                            // 2Voice devices that are not column call forwarders
                                            // go through updateChannelFlags, which refreshes the
                                            // channels itself; the rest get a confirmation dialog
                                            // whose OK refreshes them.
                                            if(retrievedDevice.getCloudType() == UCFDevice.CloudType._2Voice
                                                    && !retrievedDevice.isColumnCallForwarder()){
                                                updateChannelFlags(retrievedDevice);
                                            }else{
                                                showCheckServiceActivationMsg();
                                            }
                                        }

                                    }else if(actionRequested.getString("ACTION").equals("SERVICE_ACTIVATED")){

                                        UCFDevice retrievedDevice = InstallationMaintenance.getDevice();
                                        if(retrievedDevice != null) {
                                            if(retrievedDevice.getUCFQRCode() != null) {
                                                // Codes from an iPerCom admin get a dialog that
                                                // refreshes on OK; others get a toast and an
                                                // immediate refresh.
                                                if(retrievedDevice.getUCFQRCode().isFromIPerComAdmin()){
                                                    displayInfo(R.string.settings_service_activate_ipercom_success, (dialog, which) -> getDeviceChannels());
                                                }else{
                                                    Toast.makeText(getApplicationContext(), getString(R.string.to_service_activated), Toast.LENGTH_LONG).show();
                                                    getDeviceChannels();
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onActionComplete(int actionResult) { }
                        });
                    }
                });

        if(negativeButtonTextId != 0){
            builder.setNegativeButton(negativeButtonTextId, (dialog, id) -> {
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On OK, turns on the unreachable-devices notification and then reloads channels from the
     * cloud.
     */
    protected void showCheckServiceActivationMsg(){
        displayInfo(R.string.settings_service_create_and_activate_success, (dialog, id) -> {
            UCFAppService.getInstance().setUnreachableDevicesNotificationEnabled(true);
            getDeviceChannels();
        });
    }

    protected void updateChannelFlags(UCFDevice device){
        // The QR code must carry a device UID and a channel number; if not, the method only logs
        // and returns.
        if(device.getUCFQRCode() == null || device.getUCFQRCode().getDeviceUID() == null || device.getUCFQRCode().getChannelNumber() == null){
            Log.d("[Services] updateChannelFlags failed: invalid QRCode!");
            return;
        }

        // Kept as a local because inside the anonymous listener, this refers to the listener, not
        // the activity.
        Activity ctx = this;
        device.getChannelFlags(this, new ICloudDeviceActionListener(){
            @Override
            public void onActionComplete(int actionResult) {
                Log.d("[UCFDevice1760_16:manageTestComleteAction] get chanel flag result ", actionResult);
                // A result of 0 means the device's flags were read. Bit 1 is set or cleared to
                // match the QR code's low-power setting, and the full flag set is written back for
                // the device's UID and channel.
                if(actionResult == 0){
                    // Flag 1: low power device
                    if(device.getUCFQRCode().getLowPowerEnabled()){
                        device.addChannelFlag(1);
                    }else{
                        device.removeChannelFlag(1);
                    }

                    UCFCloudManager.getInstance(ctx).setChannelFlags(device.getDeviceUID(), device.getChannel(), device.getChannelFlags(), new ICloudManagerListener() {
                        @Override
                        public void onSetChannelFlagsResult(int returnCode, String uid, int channel, int flags) {
                            // The progress dialog is dismissed and the flow goes on for any
                            // returnCode.
                            UCFProgressDialog.getInstance().dismiss();

                            // Repeats the caller's test; in this class updateChannelFlags is only
                            // called when it holds, so the first branch is the one taken.
                            if(device.getCloudType() == UCFDevice.CloudType._2Voice
                                    && !device.isColumnCallForwarder()){
                                UCFAppService.getInstance().setUnreachableDevicesNotificationEnabled(true);
                                getDeviceChannels();
                            }else {
                                showCheckServiceActivationMsg();
                            }
                        }
                    });
                }else{
                    Log.d("[Services] updateChannelFlags failed: get channels flag failed!");
                    UCFProgressDialog.getInstance().dismiss();
                }
            }

            @Override
            public void onActionFailed(int returnCode) {
                UCFProgressDialog.getInstance().dismiss();
                Log.d("[Services] updateChannelFlags failed: get channels flag failed!");
            }
        });
    }

    /**
     * Writes a channel's flags to the cloud and, when returnCode is 0, copies them into the
     * matching local service so cached flags agree. The first argument is passed through to the
     * cloud manager; the caller here gives it the QR code's device UID.
     */
    void setChannelsFlag(String macAddress, int channel, int newFlags){

        UCFCloudManager.getInstance(this).setChannelFlags(macAddress, channel, newFlags, new ICloudManagerListener(){
            @Override
            public void onSetChannelFlagsResult(int returnCode, String uid, int channel, int flags){
                if(returnCode == 0){
                    UCFService service = UCFServiceManager.getInstance().getServiceByMacAddressOrUid(uid, null, channel);
                    if(service != null){
                        service.setChannelFlags(flags);
                    }
                }
            }
        });
    }

    /**
     * Reads the channel flags for the scanned code and writes them back only if bit 1 differs from
     * the code's low-power setting.
     */
    void getChannelFlags(){
        UCFProgressDialog.getInstance().show(this);

        UCFCloudManager.getInstance(this).getChannelFlags(scannedQRCode, new ICloudManagerListener(){
            @Override
            public void onGetChannelFlagsResult(int returnCode, String uid, int channel, int flags) {

                Log.d("[Services] Activate service result ", returnCode);

                switch(returnCode)
                {
                    case 0: // No error
                        UCFQRCode qrCode = new UCFQRCode(scannedQRCode);
                        UCFService service = UCFServiceManager.getInstance().getServiceByMacAddressOrUid(uid, null, channel);
                        if(service != null){
                            // Flag 1: low power device
                            if(qrCode.getLowPowerEnabled() != UCFService.hasChannelFlag(flags, 1))
                            {
                                int newFlags;
                                if(qrCode.getLowPowerEnabled()){
                                    newFlags = flags | 1;
                                }else{
                                    newFlags = flags & ~1;
                                }

                                setChannelsFlag(qrCode.getDeviceUID(), qrCode.getChannelNumber(), newFlags);
                            }
                        }
                        break;

                    case 25:
                    case 1014:
                        displayError(R.string.wizard_error_qrcode_not_valid);
                        break;

                    // Falls through to default, so both the limit error and the server-unreachable
                    // error are shown.
                    case 1016:
                        displayError(R.string.dg_error_max_linked_device_channel_reached);
                        // Don't break!

                    default:
                        displayError(R.string.wizard_error_server_not_reachable);
                        break;
                }
                // Runs after every branch, so the dialog shown at the start of this method always
                // closes.
                UCFProgressDialog.getInstance().dismiss();
            }
        });
    }

    /**
     * Fetches the service list from the cloud. On 0 it redraws the labels and, for a 2Voice device
     * whose QR code has both a UID and a channel, syncs the channel flags. Code 1001 is ignored
     * without a message; any other code shows a server error.
     */
    private void getDeviceChannels()
    {
        UCFProgressDialog.getInstance().show(this);

        UCFCloudManager.getInstance(this).getServices(new ICloudManagerListener() {
            @Override
            public void onGetServicesResult(int returnCode) {
                Log.d("[Device channels] Get services result ", returnCode);
                // Dismissed before the switch, so getChannelFlags can show its own progress dialog
                // again.
                UCFProgressDialog.getInstance().dismiss();
                switch(returnCode)
                {
                    case 0: // No error
                        updateServices();

                        if (InstallationMaintenance.getDevice() != null
                                && InstallationMaintenance.getDevice().getCloudType() == UCFDevice.CloudType._2Voice
                                && InstallationMaintenance.getDevice().getUCFQRCode() != null
                                && InstallationMaintenance.getDevice().getUCFQRCode().getDeviceUID() != null
                                && InstallationMaintenance.getDevice().getUCFQRCode().getChannelNumber() != null) {
                            getChannelFlags();
                        }
                        break;

                    case 1001:
                        break;

                    default:
                        displayError(R.string.wizard_error_server_not_reachable);
                        break;
                }
            }
        });
    }

    private void updateServices()
    {
        // The list is replaced and sorted by name in place, so the order matches what onClick
        // expects by index.
        services = UCFServiceManager.getInstance().getActiveCloudServices();
        Collections.sort(services,(s1, s2) -> s1.getName().compareTo(s2.getName()));

        // count is the next label number, from 1 to 4; services past the fourth stay in the list
        // but get no label.
        int count = 1;

        for (UCFService service : services)
        {
            if (count <= 4) {

                // The view id is resolved by name, e.g. count 2 looks up tv_channel2, so the
                // layout must define tv_channel1 to tv_channel4.
                TextView tv = findViewById(getResources()
                        .getIdentifier("tv_channel" + count, "id", getPackageName()));
                tv.setText(service.getName());
                tv.setVisibility(View.VISIBLE);
                count++;
            }
        }

        // Hides the labels left over, e.g. with two services, tv_channel3 and tv_channel4 become
        // GONE.
        while (count <= 4) {

            TextView tv = findViewById(getResources()
                    .getIdentifier("tv_channel" + count, "id", getPackageName()));
            tv.setVisibility(View.GONE);
            count++;
        }
    }

    /**
     * Warns that the code belongs to another app and offers to launch it by package name; cancel
     * just closes.
     */
    private void showIPerComServiceQRCodeDialog(){
        new AlertDialog.Builder(this).setMessage(R.string.cf_warning_qr_code_for_callme_five)
                .setTitle(getString(R.string.warning))
                .setPositiveButton(R.string.cf_launch, (x, y) -> UCFUtils.launchApp(Services.this,
                            "com.norbero.callmefive"))
                        .setNegativeButton(R.string.cf_cancel, null).setCancelable(true).create().show();
    }

    /**
     * Info dialog whose OK runs the given listener, which callers use to continue the flow.
     */
    private void displayInfo(int txt, DialogInterface.OnClickListener clickListener)
    {
        new AlertDialog.Builder(this).setMessage(txt).setTitle(getString(R.string.cf_info))
                .setPositiveButton(R.string.button_ok, clickListener).create().show();
    }

    /**
     * Warning dialog with a plain OK that only closes it.
     */
    private void displayWarning(int txt)
    {
        new AlertDialog.Builder(this).setMessage(txt).setTitle(getString(R.string.warning))
                .setPositiveButton(R.string.button_ok, null).create().show();
    }

    /**
     * Error dialog with a plain OK; errors that fall through a switch stack two of these.
     */
    private void displayError(int txt)
    {
        new AlertDialog.Builder(this).setMessage(txt).setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null).create().show();
    }
}
