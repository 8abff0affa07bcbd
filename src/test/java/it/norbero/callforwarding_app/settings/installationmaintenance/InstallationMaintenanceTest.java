/*
 * Checks that the maintenance menu, opened through Installer after login, offers only the device
 * configuration entry.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.norbero.callforwarding_app.AppHost;

/**
 * The maintenance menu offers the replacement, the post-installation test and the firmware
 * upgrade only when the 1083/83 or 1760/16 model has extended configuration, which neither has in
 * this build: only the device configuration is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallationMaintenanceTest {

    private final AppHost host = new AppHost().withCloud();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void withoutExtendedConfigurationOnlyTheDeviceConfigurationIsOffered() {
        Activity menu = Installer.openMaintenance(host);

        // The visible texts must be exactly one item, the device configuration label, so every
        // other entry is hidden.
        assertEquals(java.util.Collections.singletonList(menu.getString(
                it.norbero.callforwarding_app.R.string.lbl_device_configuration)), AppHost.visibleTexts(menu));
    }
}
