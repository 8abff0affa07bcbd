/*
 * Immutable once built: both values come in through the constructor and nothing changes them.
 */
package it.norbero.callforwarding_sdk.sipsubject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One end of a SIP subject, written by UCFSipSubjectBase's Gson as
 * {"code":"...","type":"mobile"|"doorphone"}. For a doorphone the code is the contact's
 * topological code; the mobile end is sent with an empty code.
 */
public class UCFSipSubjectContact implements Serializable {
    public enum Type {
        @SerializedName("mobile")
        MOBILE,
        @SerializedName("doorphone")
        DOORPHONE
    }

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("type")
    private Type type;

    public UCFSipSubjectContact(String code, Type type) {
        this.code = code;
        this.type = type;
    }
}
