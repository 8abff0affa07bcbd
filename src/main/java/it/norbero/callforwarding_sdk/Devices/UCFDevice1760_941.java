/*
 * Fixes the device type to CFW_1760_941 and inherits all UCFDevice1760_1X behaviour.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDevice1760_941 extends UCFDevice1760_1X {

    public UCFDevice1760_941() {
        super(EDeviceType.CFW_1760_941);
    }
}
