/*
 * Drives the login screen against the cloud and SIP server held by AppHost. It covers correct
 * credentials, the error dialogs, the two ways a SIP username is handled, and the automatic login
 * at start. Each test adds its accounts before opening a screen. type fills the name and password
 * fields that loginError also uses. loginError clears earlier dialogs so it waits only for the one
 * its own attempt shows.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import standin.sip.SipNetwork;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final AppHost host = new AppHost().withCloud();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void userShowsThePasswordUnticksRememberMeLogsInAndReachesMainLoggedInAndRegistered() {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity login = host.loginScreen();

        type(login, "ann@example.com", "Secret123");
        // Showing the password removes the masking, so the transformation method becomes null.
        login.findViewById(R.id.cb_show_password).performClick();
        assertNull(((TextView) login.findViewById(R.id.password)).getTransformationMethod());
        // The box starts ticked, so this one click unticks it; the saved choice is checked at the
        // end.
        login.findViewById(R.id.cb_remember_me).performClick();
        login.findViewById(R.id.login).performClick();
        // The login goes through the cloud before Main opens, hence the long wait.
        Activity main = host.next(login, 20000);

        assertEquals(Main.class, main.getClass());
        // Being logged in to the cloud is not enough; SIP registration completes separately and
        // later.
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);
        assertTrue(UCFCloudManager.isLoggedIn());
        assertEquals("Ann Rossi", UCFCloudManager.getInstance(main).getCurrentUser().getFullName());
        assertFalse(UCFCustoms.getRememberMe(main));
    }

    @Test
    public void wrongCredentialsAndEmptyFieldsShowTheAppsMessages() {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity login = host.loginScreen();

        // A wrong password and an unknown address get the same message.
        assertEquals(login.getString(R.string.cf_wizard_error_invalid_username_or_pwd), loginError(login, "ann@example.com", "Wrong123"));
        assertEquals(login.getString(R.string.cf_wizard_error_invalid_username_or_pwd), loginError(login, "bob@example.com", "Secret123"));
        // An empty password has its own message, and an empty name is reported as too short.
        assertEquals(login.getString(R.string.wizard_error_missing_password), loginError(login, "ann@example.com", ""));
        assertEquals(login.getString(R.string.wizard_error_username_too_short), loginError(login, "", "Secret123"));
        // After all four attempts the login screen is still there.
        assertTrue(login.findViewById(R.id.login).isShown());
    }

    @Test
    public void aSipUsernameTheCloudDoesNotKnowLogsInAsSipAccountIsClonedToTheCloudAndAskedForAName() {
        // A SIP account with no cloud account behind it.
        SipNetwork.get().setAccount("carl01", AppHost.SIP_SERVER, "SipPass9");
        Activity login = host.loginScreen();

        type(login, "carl01", "SipPass9");
        login.findViewById(R.id.login).performClick();
        // A longer wait, since this login involves both the SIP server and the creation of a cloud
        // account.
        Activity main = host.next(login, 30000);

        assertEquals(Main.class, main.getClass());
        assertTrue(UCFCloudManager.isLoggedIn());
        // The cloud account takes the SIP username plus the server name as its address.
        assertEquals("carl01@" + AppHost.SIP_SERVER, UCFCloudManager.getInstance(main).getCurrentUser().getEmail());
        // The cloned account has no name yet, so Main opens Register to ask for one.
        Activity register = host.startedBy(main);
        assertEquals(Register.class, register.getClass());
        ((TextView) register.findViewById(R.id.name)).setText("Carl");
        ((TextView) register.findViewById(R.id.surname)).setText("Neri");
        register.findViewById(R.id.save).performClick();
        // Saving returns to Main, and the name reaches the cloud user.
        assertEquals(Main.class, host.next(register, 10000).getClass());
        assertEquals("Carl Neri", UCFCloudManager.getInstance(main).getCurrentUser().getFullName());
    }

    @Test
    public void aSipUsernameAlreadyInTheCloudIsReplacedByItsEMailToLogInWith() {
        String email = "carl01@" + AppHost.SIP_SERVER;
        // The cloud account already exists under the address built from the SIP username.
        host.cloud.addAccount(email, "SipPass9", "Carl", "Neri");
        SipNetwork.get().setAccount("carl01", AppHost.SIP_SERVER, "SipPass9");
        Activity login = host.loginScreen();

        type(login, "carl01", "SipPass9");
        login.findViewById(R.id.login).performClick();
        // Instead of logging in, the app shows a dialog telling the user to use the cloud login.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && login.getString(R.string.wizard_login_with_norbero_cloud)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000);
        // The name field now holds the address, while the password field is left as typed.
        assertEquals(email, ((TextView) login.findViewById(R.id.name)).getText().toString());
        // Nothing is logged in yet.
        assertFalse(UCFCloudManager.isLoggedIn());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A second press, now with the address in the name field, logs in normally.
        login.findViewById(R.id.login).performClick();
        assertEquals(Main.class, host.next(login, 20000).getClass());
    }

    @Test
    public void theServiceLogsInByItselfAtStart() throws Exception {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        host.loginAs("ann@example.com", "Secret123");
        // Ends this session; the cloud is started again so the relaunched app can reach it.
        host.stop();
        host.cloud.start();

        // Launches the app without touching the login screen, so the stored login is used by
        // itself.
        Activity main = host.launch();
        assertEquals(Main.class, main.getClass());
        assertTrue(UCFCloudManager.isLoggedIn());
        // No screen is started from Main, since this account already has a name.
        assertNull(host.startedBy(main));
    }

    private static void type(Activity login, String name, String password) {
        ((TextView) login.findViewById(R.id.name)).setText(name);
        ((TextView) login.findViewById(R.id.password)).setText(password);
    }

    /** Logs in with these credentials, and returns the message of the dialog the app shows, closing it. */
    private String loginError(Activity login, String name, String password) {
        // Clears the dialog history so a dialog from an earlier attempt cannot satisfy the wait.
        ShadowAlertDialog.reset();
        type(login, name, password);
        login.findViewById(R.id.login).performClick();
        // Waits only for a dialog titled with the error string; any other dialog is ignored.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && login.getString(R.string.error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the dialog is dismissed.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }
}
