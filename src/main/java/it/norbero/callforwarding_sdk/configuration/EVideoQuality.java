/*
 * Maps video quality choices, including AUTO and NO_VIDEO, to int codes 0 to 4; findByAbbr
 * reverses this by linear search, returning null otherwise.
 */
package it.norbero.callforwarding_sdk.configuration;

import java.io.Serializable;

public enum EVideoQuality implements Serializable {
    LOW(0),MEDIUM(1),HIGH(2),AUTO(3),NO_VIDEO(4);

    private int value;

    EVideoQuality(int abbr) {
        this.value = abbr;
    }
    public int getValue() {
        return value;
    }
    public static EVideoQuality findByAbbr(int x){
        for(EVideoQuality v : values())
            if( v.getValue() == x)
                return v;
        return null;
    }
}
