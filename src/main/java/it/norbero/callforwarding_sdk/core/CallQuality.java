package it.norbero.callforwarding_sdk.core;

/**
 * Q Value quality call.
 *  High    =   3.33 - 5
 *  Medium  =   1.66 - 3.33
 *  Low     =   up to 1.66
 *  None    =   above 5
 */
public class CallQuality {
    /**
     * Each bound is inclusive: 1.66 is Low, 3.33 Medium and 5.0 High. Values above 5 or NaN give
     * None.
     */
    public static ECallQuality valueOf(float value) {
        if (value <= 1.66)   return ECallQuality.Low;
        else if (value <= 3.33)   return ECallQuality.Medium;
        else if (value <= 5.0f)   return ECallQuality.High;
        return ECallQuality.None;

    }
}
