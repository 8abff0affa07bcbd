/*
 * Represents an emergency call subject: both constructors fix the type to EMERGENCY, the label
 * Gson maps to this class.
 */
package it.norbero.callforwarding_sdk.sipsubject;

public class UCFSipSubjectEmergencyCall extends UCFSipSubjectBase {
    public static final UCFSipSubjectBase.Type TYPE = UCFSipSubjectBase.Type.EMERGENCY;

    public UCFSipSubjectEmergencyCall() {
        super(TYPE);
    }

    public UCFSipSubjectEmergencyCall(UCFSipSubjectContact from, UCFSipSubjectContact to) {
        super(TYPE, from, to);
    }
}
