package it.norbero.callforwarding_sdk.Message;

/**
 * Adds no fields of its own; only the type label cancel_call_resp.
 */
public class UCFMessageCancelCallResponse extends UCFMessageResponse {
    /**
     * string to put as TYPE attribute in json
     */
    public static final String TYPE = "cancel_call_resp";


    /**
     * default c'tor
     */
    public UCFMessageCancelCallResponse(){
        super(TYPE);
    }

}
