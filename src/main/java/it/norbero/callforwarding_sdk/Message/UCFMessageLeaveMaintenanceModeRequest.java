/*
 * Request to leave maintenance mode. Its full constructor passes the service's id, in-SIP password
 * and channel to the base class, together with the app SIP address and the listener.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageLeaveMaintenanceModeRequest extends UCFMessageRequest {

    public static final String TYPE = "leave_maintenance_mode_req";
    /**
     * 20 * 1000 = 20000 ms, twice the 10000 ms that other explicit request constructors use.
     */
    private static final long RESPONSE_TIMEOUT_MILLISEC = 20 * 1000;

    public UCFMessageLeaveMaintenanceModeRequest() {
        super(TYPE);
    }

    public UCFMessageLeaveMaintenanceModeRequest(UCFService service, String appSipAddress, UCFMessageBaseListener listener) {
        super(TYPE, service.getId(), service.getInSipCredentials().getPassword(), service.getChannelNumber(), appSipAddress, RESPONSE_TIMEOUT_MILLISEC, listener);
    }
}
