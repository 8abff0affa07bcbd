package it.norbero.callforwarding_sdk.Message;

/**
 * response to a firmware upgrade command
 */
public class UCFMessageFwUpgradeCommandResponse extends UCFMessageResponse {
    /**
     * string to put as TYPE in json
     */
    public static final String TYPE = "fw_upgrade_command_resp";


    /**
     * Adds no fields of its own; only the type label.
     */
    public UCFMessageFwUpgradeCommandResponse(){
        super(TYPE);
    }

}
