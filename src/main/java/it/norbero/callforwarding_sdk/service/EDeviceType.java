/*
 * Enumerates device models, each tied to the model code string that toString returns. fromString
 * maps a code back to its constant, and the family checks let callers branch on a group of models
 * instead of listing codes one by one.
 */
package it.norbero.callforwarding_sdk.service;

public enum EDeviceType {
    UNDEFINED(""),
    CFW_XXXX_58("XXXX/58"),
    CFW_1XXX_58A("1XXX/58A"),
    CFW_1083_83("1083/83"),
    CFW_7540X("7540X"),
    CFW_75401("75401"),
    CFW_75402("75402"),
    CFW_75403("75403"),
    CFW_75404("75404"),
    CFW_75405("75405"),
    CFW_75406("75406"),
    CFW_1720_1("1720/1"),
    CFW_1723_98("1723/98"),
    CFW_1060("1060"),
    CFW_1760_15("1760/15"),
    CFW_1760_16("1760/16"),
    CFW_1760_18("1760/18"),
    CFW_1760_19("1760/19"),
    CFW_1760_15U("1760/15U"),
    CFW_1760_16U("1760/16U"),
    CFW_1760_941("1760/941"),
    CFW_1760_31("1760/31"),
    CFW_1760_32("1760/32"),
    CFW_1760_33("1760/33"),
    CFW_1760_31U("1760/31U"),
    CFW_1760_33U("1760/33U"),
    CFW_12050250("12050250");
    private final String value;

    EDeviceType(final String value) {
        this.value = value;
    }

    /**
     * True only for CFW_1083_83; every other constant returns false.
     */
    public boolean deviceStatusOnCloud() {
        return this == CFW_1083_83;
    }

    public boolean equalsName(final String otherName) {
        return this.value.equals(otherName);
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Scans every constant and compares codes exactly and case-sensitively; an unknown code or
     * null yields UNDEFINED rather than an exception, e.g. "1760/15" gives CFW_1760_15 but
     * "1760/15u" gives UNDEFINED.
     */
    public static EDeviceType fromString(String str) {
        for (EDeviceType e : values()) {
            if (e.toString().equals(str))
                return e;
        }
        return UNDEFINED;
    }

    public boolean is1760_1X() {
        return (this == CFW_1760_15 || this == CFW_1760_16 || this == CFW_1760_18|| this == CFW_1760_19 ||
                this == CFW_1760_15U || this == CFW_1760_16U || this == CFW_1760_941);
    }

    public boolean is1760_3X() {
        return (this == CFW_1760_31 || this == CFW_1760_32 || this == CFW_1760_33 ||
                this == CFW_1760_31U || this == CFW_1760_33U);
    }
}
