package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

/**
 * request to retrieve the latest alarms list
 */
public class UCFMessageGetAlarmsRequest extends UCFMessageRequest {
    /**
     * string to put as TYPE in json
     */
    public static final String TYPE = "get_alarms_req";


    public UCFMessageGetAlarmsRequest(){
        super(TYPE);
    }

    /**
     * The only content is type, version and id, plus whatever the service-based constructor sets.
     */
    public UCFMessageGetAlarmsRequest(UCFService service){
        super(TYPE,service);
    }
}
