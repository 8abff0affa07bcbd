/*
 * Carries a firmware-upgrade command to the service as the JSON "command" string, built from a
 * service and one command value.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFService;

/**
 * request to send a firmware upgrade command to the service
 */
public class UCFMessageFwUpgradeCommandRequest extends UCFMessageRequest {
    /**
     * string to put as TYPE in json
     */
    public static final String TYPE = "fw_upgrade_command_req";
    /**
     * Known command values; the two-argument constructor and the setter accept any string without
     * checking it against these.
     */
    public static final String START_UPDATE = "start_update";
    public static final String CANCEL_DOWNLOAD = "cancel_download";
    public static final String REBOOT = "reboot";

    @Expose
    @SerializedName("command")
    private String firmwareUpgradeCommand;

    /**
     * Leaves the command null for Gson to fill when reading "fw_upgrade_command_req".
     */
    public UCFMessageFwUpgradeCommandRequest(){
        super(TYPE);
    }

    public UCFMessageFwUpgradeCommandRequest(UCFService service,String command){
        super(TYPE,service);
        this.firmwareUpgradeCommand = command;
    }

    public String getFirmwareUpgradeCommand() {
        return firmwareUpgradeCommand;
    }

    public void setFirmwareUpgradeCommand(String firmwareUpgradeCommand) {
        this.firmwareUpgradeCommand = firmwareUpgradeCommand;
    }
}
