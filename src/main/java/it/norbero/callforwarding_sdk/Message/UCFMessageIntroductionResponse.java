/*
 * Gson-mapped reply to the introduction that gives the device MAC address and name plus any missed
 * calls. The list getter never returns null.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFMissedCall;

import java.util.ArrayList;
import java.util.List;

public class UCFMessageIntroductionResponse extends UCFMessageResponse {

    public static final String TYPE = "introduction_resp";

    @Expose
    @SerializedName("mac")
    private String macAddress;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("missed_calls")
    private List<UCFMissedCall> missedCalls = new ArrayList<>();

    public UCFMessageIntroductionResponse() {
        super(TYPE);
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null list, whether from setMissedCalls(null) or from a JSON null, is replaced by a new
     * empty list that is kept in the field. The result can then be iterated and added to.
     */
    public List<UCFMissedCall> getMissedCalls() {
        if (missedCalls == null) {
            missedCalls = new ArrayList<>();
        }
        return missedCalls;
    }

    public void setMissedCalls(List<UCFMissedCall> missedCalls) {
        this.missedCalls = missedCalls;
    }
}
