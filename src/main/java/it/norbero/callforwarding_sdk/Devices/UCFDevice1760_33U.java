/*
 * Binds the shared UCFDevice1760_3X behaviour to device type CFW_1760_33U.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDevice1760_33U extends UCFDevice1760_3X {

    public UCFDevice1760_33U() {
        super(EDeviceType.CFW_1760_33U);
    }
}
