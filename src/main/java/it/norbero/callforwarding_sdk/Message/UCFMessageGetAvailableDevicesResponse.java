/*
 * Gson-mapped reply that carries the devices the other side reports as available. The JSON key
 * "devices" fills the contacts list, and the constructor hands the fixed type string to the base
 * class.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFServiceContact;

import java.util.List;

public class UCFMessageGetAvailableDevicesResponse extends UCFMessageResponse {

    public static final String TYPE = "get_available_devices_resp";

    @Expose
    @SerializedName("devices")
    private List<UCFServiceContact> contacts;

    public UCFMessageGetAvailableDevicesResponse() {
        super(TYPE);
    }

    public List<UCFServiceContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<UCFServiceContact> contacts) {
        this.contacts = contacts;
    }
}
