/*
 * Fixes the device type to CFW_75405 and otherwise inherits all UCFDevice7540X behaviour.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDevice75405 extends UCFDevice7540X {

    public UCFDevice75405() {
        super(EDeviceType.CFW_75405);
    }

}
