/*
 * Carries a request to cancel a call to a device, using the same JSON payload keys as the call
 * request. The three-argument constructor copies call type, types string and topological code from
 * the contact and takes the display name from the caller; the no-argument one leaves every field
 * null for Gson to fill when reading "cancel_call_req".
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;

public class UCFMessageCancelCallRequest extends UCFMessageRequest {

    /**
     * string to put as TYPE attribute in json
     */
    public static final String TYPE = "cancel_call_req";


    @Expose
    @SerializedName("display_name")
    private String displayName;


    /**
     * No constructor here assigns uriToCall, so it stays null and is left out of the JSON unless
     * setUriToCall is called.
     */
    @Expose
    @SerializedName("uri_to_call")
    private String uriToCall;
    @Expose
    @SerializedName("call_type")
    private String callType;

    @Expose
    @SerializedName("topological_code")
    private String topologicalCode;
    public String getTopologicalCode(){ return topologicalCode; }
    public void setTopologicalCode(String tc){ topologicalCode = tc; }

    /**
     * Written under the key "vds_types", not under the field name.
     */
    @Expose
    @SerializedName("vds_types")
    private String uptkTypes;
    public String getUptkTypes(){ return uptkTypes; }
    public void setUptkTypes(String val){ uptkTypes = val; }

    public String getCallType(){ return callType; }
    public void setCallType(String val){ callType = val; }


    public String getUriToCall(){ return uriToCall; }
    public void setUriToCall(String val){ uriToCall = val; }


    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * default c'tor
     */
    public UCFMessageCancelCallRequest(){
        super(TYPE);
    }

    /**
     * c'tor
     * @param service the service that execute the call
     * @param contact the device to call
     */
    public UCFMessageCancelCallRequest(UCFService service,UCFServiceContact contact,String displayName){
        super(TYPE,service);
        // contact must be non-null; its values are copied once, at construction.
        this.callType = contact.getCallType();
        this.uptkTypes = contact.getUptkTypes();
        this.displayName = displayName;
        this.topologicalCode = contact.getTopologicalCode();
    }


}
