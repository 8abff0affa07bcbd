/*
 * Reuses UCFDevice1760_1X unchanged, passing the CFW_12050250 device type to its constructor.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDevice12050250 extends UCFDevice1760_1X {
    public UCFDevice12050250() {
        super(EDeviceType.CFW_12050250);
    }
}
