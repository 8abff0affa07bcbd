/*
 * Fixes the device type to CFW_75401 and otherwise inherits all UCFDevice7540X behaviour.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDevice75401 extends UCFDevice7540X {

    public UCFDevice75401() {
        super(EDeviceType.CFW_75401);
    }

}
