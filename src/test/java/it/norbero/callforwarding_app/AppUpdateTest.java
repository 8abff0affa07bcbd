/*
 * Checks that Login's resume asks the Play update manager for updates and starts the immediate
 * flow only when one is offered. The test reads the manager's state, changes what the store
 * reports through AppUpdateManager.setUpdate, brings Login back with backTo so its resume runs the
 * check again, and reads the state once more; host.stop puts the report back to no update.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app update check each screen with checkAppUpdate runs on resume (here Login). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theImmediateUpdateFlowStartsOnlyWhenTheStoreHasAnUpdate() {
        Activity login = host.startedBy(host.launch());
        assertEquals(UpdateAvailability.UPDATE_NOT_AVAILABLE, storeState());

        AppUpdateManager.setUpdate(UpdateAvailability.UPDATE_AVAILABLE, AppUpdateType.IMMEDIATE);
        host.backTo(login);

        // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS is the state that shows the resumed Login started
        // the immediate flow.
        assertEquals(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, storeState());
    }

    private int storeState() {
        return AppUpdateManagerFactory.create(host.app).getAppUpdateInfo().getResult().updateAvailability();
    }
}
