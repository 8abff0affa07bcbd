/*
 * Launches the app from a fresh install through AppHost and checks its first run. The SDK service
 * reports ready, Main shows the red registration icon, and Main then starts Login without any tap.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_sdk.UCFAppService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // @After runs whether the test passed or failed, so the host is always stopped before the
        // next test builds a new one.
        host.stop();
    }

    @Test
    public void freshInstallStartsTheServiceShowsMainNotRegisteredAndGoesToLogin() {
        Activity main = host.launch();

        assertTrue(UCFAppService.isReady());
        assertEquals(Main.class, main.getClass());
        ImageView status = main.findViewById(R.id.registration_status);
        // getCreatedFromResId gives the drawable resource Robolectric loaded into the view, so the
        // check compares a resource id and not pixels.
        assertEquals(R.drawable.status_red, shadowOf(status.getDrawable()).getCreatedFromResId());
        // Login is reached from Main's own start request, not from a click made by the test.
        Activity login = host.startedBy(main);
        assertEquals(Login.class, login.getClass());
    }
}
