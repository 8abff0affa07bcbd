/*
 * Asks the service for its available devices; this request adds no payload beyond the inherited
 * fields.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetAvailableDevicesRequest extends UCFMessageRequest {
    public static final String TYPE = "get_available_devices_req";


    public UCFMessageGetAvailableDevicesRequest(){
        super(TYPE);
    }

    public UCFMessageGetAvailableDevicesRequest(UCFService service){
        super(TYPE,service);
    }

}
