/*
 * Request with no fields of its own and only a constructor that takes the type.
 */
package it.norbero.callforwarding_sdk.Message;

/**
 * Introduction Message
 *
 */
public class UCFMessageIntroductionRequest extends UCFMessageRequest {

    public static final String TYPE = "introduction_req";

    public UCFMessageIntroductionRequest() {
        super(TYPE);
    }
}
