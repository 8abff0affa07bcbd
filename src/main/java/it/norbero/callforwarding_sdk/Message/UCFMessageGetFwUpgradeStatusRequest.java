/*
 * Request for the firmware upgrade status with no fields of its own, so all it sends is the base
 * request data taken from the service.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetFwUpgradeStatusRequest extends UCFMessageRequest {

    public static final String TYPE = "get_fw_upgrade_status_req";

    public UCFMessageGetFwUpgradeStatusRequest() {
        super(TYPE);
    }

    public UCFMessageGetFwUpgradeStatusRequest(UCFService service) {
        super(TYPE, service);
    }

}
