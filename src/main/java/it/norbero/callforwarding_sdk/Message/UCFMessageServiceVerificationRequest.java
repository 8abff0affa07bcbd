/*
 * Request to verify a service, built empty or from a service whose id, in-SIP password and channel
 * fill the base request fields.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageServiceVerificationRequest extends UCFMessageRequest {

    public static final String TYPE = "service_verification_req";

    public UCFMessageServiceVerificationRequest() {
        super(TYPE);
    }

    public UCFMessageServiceVerificationRequest(UCFService service) {
        super(TYPE, service);
    }
}
