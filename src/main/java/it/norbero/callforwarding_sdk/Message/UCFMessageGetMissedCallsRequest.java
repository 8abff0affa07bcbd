/*
 * Request for the missed-call list, built empty, from a service, or from explicit service fields
 * plus an app SIP address, a listener and a 10000 ms expiry.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetMissedCallsRequest extends UCFMessageRequest {

    public static final String TYPE = "get_missed_calls_req";

    public UCFMessageGetMissedCallsRequest() {
        super(TYPE);
    }

    public UCFMessageGetMissedCallsRequest(UCFService service) {
        super(TYPE, service);
    }

    public UCFMessageGetMissedCallsRequest(UCFService service, String appSipAddress, UCFMessageBaseListener listener) {
        super(TYPE, service.getId(), service.getInSipCredentials().getPassword(), service.getChannelNumber(), appSipAddress, 10000L, listener);
    }

}
