package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.norbero.callforwarding_sdk.UCFCustoms;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void manifestAndResourcesLoadAndTheApplicationCustomizesTheSdk() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof ExtendedApplication);
        assertEquals("it.norbero.callme", app.getPackageName());
        assertEquals("CallMe", app.getString(R.string.app_name));
        assertEquals(Main.class, UCFCustoms.getActivityToLaunchOnNotificationTapped(app));
    }
}
