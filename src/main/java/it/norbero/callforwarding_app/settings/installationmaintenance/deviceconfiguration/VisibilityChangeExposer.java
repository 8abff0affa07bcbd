/*
 * Lets a view register a listener for its own visibility changes.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

public interface VisibilityChangeExposer
{
    void setVisibilityChangeListener(VisibilityChangeListener listener);
}
