/*
 * Call quality grades that CallQuality.valueOf picks from a numeric score.
 */
package it.norbero.callforwarding_sdk.core;

/**
 * Call Quality
 */
public enum ECallQuality {
    None,
    Low,
    Medium,
    High
}
