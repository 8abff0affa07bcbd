/*
 * Callback that receives the view whose visibility has changed.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.view.View;

public interface VisibilityChangeListener
{
    void onVisibilityChanged( View v );
}
