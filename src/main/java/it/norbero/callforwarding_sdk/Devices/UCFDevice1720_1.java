/*
 * Reuses UCFDevice7540X unchanged, passing the CFW_1720_1 device type to its constructor.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDevice1720_1 extends UCFDevice7540X {
    public UCFDevice1720_1() {
        super(EDeviceType.CFW_1720_1);
    }
}
