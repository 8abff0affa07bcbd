/*
 * Carries a request for a call to one device; its JSON payload holds display name, URI, call type,
 * the types string and the topological code. The three-argument constructor fills these from the
 * service and the contact, and the no-argument one leaves them null for Gson to fill from incoming
 * JSON.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;

/**
 * delegate to the service the execution of a call
 */
public class UCFMessageCallDeviceRequest extends UCFMessageRequest {
    /**
     * string to put as TYPE attribute in json
     */
    public static final String TYPE = "call_device_req";


    @Expose
    @SerializedName("display_name")
    private String displayName;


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
     * Serialized under "vds_types" even though the field is named uptkTypes; the JSON key is what
     * the other end receives.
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
    public UCFMessageCallDeviceRequest(){
        // Leaves every payload field null, and Gson omits null fields by default, so only the
        // inherited fields are written until setters are called.
        super(TYPE);
    }

    /**
     * c'tor
     * @param service the service that execute the call
     * @param contact the device to call
     */
    public UCFMessageCallDeviceRequest(UCFService service,UCFServiceContact contact,String displayName){
        super(TYPE,service);
        // The URI comes from the inherited getResponseUri, not from the contact.
        this.uriToCall = getResponseUri();
        // contact must be non-null; its values are read once here, so later changes to the contact
        // do not reach the message.
        this.callType = contact.getCallType();
        this.uptkTypes = contact.getUptkTypes();
        this.displayName = displayName;
        this.topologicalCode = contact.getTopologicalCode();
    }


}
