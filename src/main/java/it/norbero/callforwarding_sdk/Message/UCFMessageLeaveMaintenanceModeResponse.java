/*
 * Reply to leaving maintenance mode with no payload beyond the base result code.
 */
package it.norbero.callforwarding_sdk.Message;

public class UCFMessageLeaveMaintenanceModeResponse extends UCFMessageResponse {

    public static final String TYPE = "leave_maintenance_mode_resp";

    public UCFMessageLeaveMaintenanceModeResponse() {
        super(TYPE);
    }
}
