/*
 * Request for the gateway SIP address, built empty, from a service, or from explicit service
 * fields plus an app SIP address and a listener.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetGatewaySipAddressRequest extends UCFMessageRequest {

    public static final String TYPE = "get_gateway_sip_address_req";

    public UCFMessageGetGatewaySipAddressRequest() {
        super(TYPE);
    }

    public UCFMessageGetGatewaySipAddressRequest(UCFService service) {
        super(TYPE, service);
    }

    public UCFMessageGetGatewaySipAddressRequest(UCFService service, String appSipAddress, UCFMessageBaseListener listener) {
        // Uses a 10000 ms expiry. The service and its in-SIP credentials must be non-null, because
        // they are dereferenced to build the arguments.
        super(TYPE, service.getId(), service.getInSipCredentials().getPassword(), service.getChannelNumber(), appSipAddress, 10000L, listener);
    }
}
