/*
 * Reuses UCFDevice1760_1X unchanged, passing the CFW_1760_15 device type to its constructor.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDevice1760_15 extends UCFDevice1760_1X {
    public UCFDevice1760_15() {
        super(EDeviceType.CFW_1760_15);
    }
}
