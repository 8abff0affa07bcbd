/*
 * Drives the settings menu, which openSettings reaches by logging in and tapping Main's settings
 * button. The tests check that each entry starts its screen for a result with request code 668.
 * They also check that a sub-screen's RESULT_OK finishes the menu with the same code, that a
 * specific Build.MODEL hides the installation entry, and that Exit stops the SDK service so that
 * neither boot nor a service restart brings it back. main is a field because the exit test hands
 * the menu's result back to that same Main instance.
 */
package it.norbero.callforwarding_app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.appconfiguration.AppConfiguration;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep1;
import it.norbero.callforwarding_app.settings.servicemanagement.ServiceManagement;
import it.norbero.callforwarding_app.settings.useraccount.UserAccount;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;

/** The settings menu, reached from a logged-in Main's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * withCloud gives the host the account store that openSettings adds its account to before
     * logging in.
     */
    private final AppHost host = new AppHost().withCloud();
    /**
     * Set by openSettings and used later by the exit test to deliver the menu's result back to
     * Main.
     */
    private Activity main;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void eachEntryOpensItsScreenAndASubScreensResultClosesTheMenu() {
        Activity settings = openSettings();

        assertOpens(settings, R.id.user_account, UserAccount.class);
        assertOpens(settings, R.id.service_management, ServiceManagement.class);
        assertOpens(settings, R.id.app_configuration, AppConfiguration.class);
        // The maintenance intent is kept because it is needed twice: once to show the screen, and
        // once to route a result back to the menu below.
        Intent maintenance = assertOpens(settings, R.id.installation_maintenance, InstallationMaintenance.class);
        Activity installationMaintenance = host.show(maintenance);
        installationMaintenance.findViewById(R.id.device_configuration).performClick();
        assertEquals(CFWizardStep1.class.getName(),
                shadowOf(installationMaintenance).getNextStartedActivity().getComponent().getClassName());

        // The recorded request is matched by this same intent. The menu reacts to RESULT_OK from a
        // sub-screen by finishing itself with that code.
        shadowOf(settings).receiveResult(maintenance, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void onAMaxMonitorTheInstallationEntryStaysHidden() {
        // Robolectric resets ShadowBuild between tests, so this model string applies only here.
        // The menu reads it when deciding whether to show the installation entry.
        ShadowBuild.setModel("1717.01");
        Activity settings = openSettings();

        View entry = settings.findViewById(R.id.installation_maintenance);
        assertEquals(View.GONE, entry.getVisibility());
        // The entry has no click listener at all, so it cannot be triggered even programmatically.
        assertFalse(entry.hasOnClickListeners());
    }

    @Test
    public void afterExitNeitherBootNorAStoppedServiceStartTheServiceAgain() {
        Activity settings = openSettings();
        settings.findViewById(R.id.exit).performClick();
        assertTrue(settings.isFinishing());

        // 668 is the request code assertOpens expects, so Main receives the menu's result as the
        // answer to its own request.
        host.back(main, 668, settings); // Main comes back and exits
        // The exit completes asynchronously, so this waits until Main is finishing, with a limit
        // of 5000.
        host.runUntil(main::isFinishing, 5000);
        assertEquals(UCFAppService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        // The persisted exit flag is the state that the boot check below relies on.
        assertTrue(UCFCustoms.getExit(host.app));
        // The host is stopped before the boot broadcast so that only persisted state can decide
        // whether the service returns.
        host.stop();

        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // No pending job is left that could start the service later.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast must lead to no requested start of the service.
        assertFalse(host.runRequestedService());
    }

    private Activity openSettings() {
        // The account must exist in the cloud before loginAs can succeed with it.
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        main = host.loginAs("ann@example.com", "Secret123");
        // The settings control is a compound view, and the click must reach its inner button view
        // to take effect.
        main.findViewById(R.id.settings).findViewById(R.id.button).performClick(); // the round button's face
        Activity settings = host.startedBy(main);
        assertEquals(Settings.class, settings.getClass());
        return settings;
    }

    private static Intent assertOpens(Activity settings, int entry, Class<?> screen) {
        settings.findViewById(entry).performClick();
        // getNextStartedActivityForResult consumes the recorded start, so each call sees only the
        // start caused by its own click.
        ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        // Every entry uses the same request code, and Main later relies on this code to route the
        // menu's result.
        assertEquals(668, opened.requestCode);
        return opened.intent;
    }
}
