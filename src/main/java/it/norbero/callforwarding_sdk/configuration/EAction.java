/*
 * Pairs each configuration message kind with an int code; findByAbbr maps a code back to its
 * constant and returns null for unknown codes.
 */
package it.norbero.callforwarding_sdk.configuration;

import java.io.Serializable;

public enum EAction implements Serializable {
    READ(0),WRITE(1),RESPONSE(2),ERROR(3);

    private int value;

    EAction(int abbr) {
        this.value = abbr;
    }
    public int getValue() {
        return value;
    }
    public static EAction findByAbbr(int x){
        for(EAction v : values())
            if( v.getValue() == x)
                return v;
        return null;
    }
}
