// Stand-in for the intercom device: one device of the installation (door panel, camera, intercom) that the app may call.
package standin.device;

import com.google.gson.JsonObject;

/**
 * A device of the installation as the intercom lists it in {@code get_available_devices_resp}:
 * an entrance panel or camera ({@code calling_station}), an intercom, and so on. Its name is also
 * the display name of the calls the intercom places for it.
 */
public final class Contact {

    private final String name;
    private final String callType;
    private final String topologicalCode;
    private final String vdsTypes;

    /**
     * @param callType "calling_station", "intercom", "smartphone", "emergency_call" or
     *                 "emergency_auto_insertion"
     * @param topologicalCode the code the app puts in {@code call_device_req}, or null
     * @param vdsTypes the contact's {@code vds_types}, or null
     */
    public Contact(String name, String callType, String topologicalCode, String vdsTypes) {
        this.name = name;
        this.callType = callType;
        this.topologicalCode = topologicalCode;
        this.vdsTypes = vdsTypes;
    }

    public String getName() {
        return name;
    }

    public String getCallType() {
        return callType;
    }

    public String getTopologicalCode() {
        return topologicalCode;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("call_type", callType);
        json.addProperty("topological_code", topologicalCode);
        json.addProperty("vds_types", vdsTypes);
        return json;
    }
}
