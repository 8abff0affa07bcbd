/*
 * Callback interface whose single method receives a UCFConfigurationManager.
 */
package it.norbero.callforwarding_sdk.configuration;

public interface IConfigurationSentListener
{
    void OnConfigurationSent(UCFConfigurationManager configurationManager);
}
