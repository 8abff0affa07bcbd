/*
 * Gson-mapped reply that describes firmware upgrade status as four strings: state, substate,
 * firmware version and a description. Each stays null until deserialization or a setter fills it,
 * and the constructor fixes the type string.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UCFMessageGetFwUpgradeStatusResponse extends UCFMessageResponse {

    public static final String TYPE = "get_fw_upgrade_status_resp";

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("substate")
    private String substate;

    /**
     * The field keeps the underscored JSON name, while its accessors use getFwVersion and
     * setFwVersion.
     */
    @Expose
    @SerializedName("fw_version")
    private String fw_version;

    @Expose
    @SerializedName("description")
    private String description;

    public UCFMessageGetFwUpgradeStatusResponse() {
        super(TYPE);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSubstate() {
        return substate;
    }

    public void setSubstate(String substate) {
        this.substate = substate;
    }

    public String getFwVersion() {
        return fw_version;
    }

    public void setFwVersion(String fw_version) {
        this.fw_version = fw_version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
