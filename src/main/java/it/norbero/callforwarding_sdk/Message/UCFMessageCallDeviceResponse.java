package it.norbero.callforwarding_sdk.Message;

/**
 * the device replies with this message for Call request service communication
 */
public class UCFMessageCallDeviceResponse extends UCFMessageResponse {
    /**
     * string to put as TYPE attribute in json
     */
    public static final String TYPE = "call_device_resp";


    /**
     * default c'tor
     */
    public UCFMessageCallDeviceResponse(){
        // Adds no exposed fields of its own; this class only fixes the type label.
        super(TYPE);
    }

}
