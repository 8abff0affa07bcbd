package it.norbero.callforwarding_app.settings.useraccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private final AppHost host = new AppHost().withCloud();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newUserRegistersAcceptsTheStatementsIsActivatedAndReachesMain() {
        host.cloud.addGdprStatement("1", true, "privacy", "Privacy", "We keep your data", "https://example.com/privacy");
        host.cloud.addGdprStatement("2", false, "marketing", "News", "We send news", "");
        Activity login = host.loginScreen();

        login.findViewById(R.id.register).performClick();
        Activity register = host.next(login, 10000);
        ((TextView) register.findViewById(R.id.name)).setText("Bea");
        ((TextView) register.findViewById(R.id.surname)).setText("Verdi");
        ((TextView) register.findViewById(R.id.email)).setText("bea@example.com");
        ((TextView) register.findViewById(R.id.password)).setText("Secret123");
        ((TextView) register.findViewById(R.id.password2)).setText("Secret123");
        RecyclerView statements = register.findViewById(R.id.rv_cloud_gdpr_stms);
        host.answer(statements, 0, R.id.rb_accept);
        host.answer(statements, 1, R.id.rb_decline);
        register.findViewById(R.id.register).performClick();
        host.runUntil(() -> register.findViewById(R.id.finish).isShown(), 10000);
        assertEquals(CloudServer.AccountState.NOT_ACTIVATED, host.cloud.accountState("bea@example.com"));

        host.cloud.activateAccount("bea@example.com");
        register.findViewById(R.id.finish).performClick();
        Activity main = host.next(register, 20000);

        assertEquals(Main.class, main.getClass());
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);
        assertTrue(UCFCloudManager.isLoggedIn());
        assertEquals("Bea", UCFCloudManager.getInstance(main).getCurrentUser().getName());
    }
}
