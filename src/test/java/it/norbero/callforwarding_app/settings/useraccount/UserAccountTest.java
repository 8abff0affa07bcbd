/*
 * Runs the user-account screens end to end under Robolectric, against the cloud server that the
 * host provides. Each test seeds an account on host.cloud and logs in. It then walks from Main
 * through Settings to the user-account screen and acts on it: logging out, changing the password,
 * or deleting the account from the profile. Screens are reached through host.next, given the
 * current activity and a wait limit. Dialogs are read from ShadowAlertDialog's latest dialog, so a
 * helper resets that record before any action whose dialog it then waits for. The static login
 * state of UCFCloudManager is checked after each step.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import standin.cloud.CloudServer;

/** Settings → user account: log out, change the password, the profile and the deletion of the account. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    /**
     * Every test gets its own host with the cloud attached. Each test adds its account to
     * host.cloud before host.loginAs, because login goes through that server.
     */
    private final AppHost host = new AppHost().withCloud();

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the host is stopped before the next
        // test builds its own.
        host.stop();
    }

    /**
     * After logout, the login screen keeps the email in its name field. The test presses login
     * without typing anything, so it passes only if that screen can log in again with what it
     * already holds.
     */
    @Test
    public void userLogsOutAndLogsInAgainFromTheLoginScreen() {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity account = userAccount(host.loginAs("ann@example.com", "Secret123"));

        account.findViewById(R.id.logout).performClick();
        // The login screen is read by passing the activity that host.next returns to
        // host.startedBy. The 10000 limit is looser than the 5000 used for plain screen changes.
        Activity login = host.startedBy(host.next(account, 10000));
        assertEquals(Login.class, login.getClass());
        // Logout must clear the cloud login by the time the login screen is up, not just change
        // screens.
        assertFalse(UCFCloudManager.isLoggedIn());

        assertEquals("ann@example.com", ((TextView) login.findViewById(R.id.name)).getText().toString());
        login.findViewById(R.id.login).performClick();
        assertEquals(Main.class, host.next(login, 20000).getClass());
        assertTrue(UCFCloudManager.isLoggedIn());
    }

    /**
     * The first attempt uses a wrong old password and must show the old-password error. Only the
     * second attempt, with Secret123, must change the stored password to Newpass45 and end the
     * session.
     */
    @Test
    public void userChangesThePasswordAfterAWrongOldOneAndLogsInWithTheNewOne() {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity account = userAccount(host.loginAs("ann@example.com", "Secret123"));
        account.findViewById(R.id.change_password).performClick();
        Activity change = host.next(account, 5000);

        assertEquals(change.getString(R.string.wizard_norbero_change_password_error_old_password_incorrect),
                changePassword(change, "Wrong123", "Newpass45").getMessage().toString());
        ShadowAlertDialog confirmation = changePassword(change, "Secret123", "Newpass45");
        assertEquals(change.getString(R.string.wizard_norbero_change_password_confirmation), confirmation.getMessage().toString());
        // Reads the password stored on the test cloud, so this checks the server side rather than
        // what the screen reports.
        assertEquals("Newpass45", host.cloud.password("ann@example.com"));
        assertFalse(UCFCloudManager.isLoggedIn());

        // Pressing OK on the confirmation is what leads to the login screen. The session already
        // ended at the change itself, as the assertion above shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = host.startedBy(host.next(change, 5000));
        ((TextView) login.findViewById(R.id.password)).setText("Newpass45");
        // Only the password field is set, so the login relies on the email still being filled in.
        login.findViewById(R.id.login).performClick();
        assertEquals(Main.class, host.next(login, 20000).getClass());
    }

    /**
     * The username and the email both show the address the account was created with. Deleting the
     * account leaves it in the PENDING_DELETION state on the cloud rather than removing it. A
     * later login is refused with the pending-deletion message and leaves the user logged out.
     */
    @Test
    public void profileShowsTheUserWhoDeletesTheAccountAndCanNoLongerLogIn() {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity account = userAccount(host.loginAs("ann@example.com", "Secret123"));
        account.findViewById(R.id.profile).performClick();
        Activity profile = host.next(account, 5000);

        assertEquals("ann@example.com", text(profile, R.id.tv_username));
        assertEquals("Ann", text(profile, R.id.tv_name));
        assertEquals("Rossi", text(profile, R.id.tv_surname));
        assertEquals("ann@example.com", text(profile, R.id.tv_email));

        profile.findViewById(R.id.tv_delete_account).performClick();
        // The positive button of the confirmation dialog starts the deletion. The wait below then
        // holds until a later dialog carries the account-deleted text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> profile.getString(R.string.dg_account_deleted_content).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        // Checked while the account-deleted dialog is still open, so the server state must already
        // be set when that dialog appears.
        assertEquals(CloudServer.AccountState.PENDING_DELETION, host.cloud.accountState("ann@example.com"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = host.startedBy(host.next(profile, 10000));

        // Clears the latest-dialog record. Without this, the account-deleted dialog would still be
        // the latest one, and the null check in the wait below could pass on a stale dialog.
        ShadowAlertDialog.reset();
        login.findViewById(R.id.login).performClick();
        String pendingDeletion = login.getString(R.string.wizard_norbero_register_error_account_pending_deletion);
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && pendingDeletion.equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        // The refused login must not leave a session behind.
        assertFalse(UCFCloudManager.isLoggedIn());
    }

    /** From Main: Settings, then user account. */
    private Activity userAccount(Activity main) {
        main.findViewById(R.id.settings).findViewById(R.id.button).performClick(); // the round button's face
        Activity settings = host.next(main, 5000);
        settings.findViewById(R.id.user_account).performClick();
        return host.next(settings, 5000);
    }

    /** Types the passwords, presses change and returns the dialog the app then shows. */
    private ShadowAlertDialog changePassword(Activity change, String old, String newPassword) {
        // Without the reset, the second call would find the first call's error dialog already
        // showing and return it at once, before the app has handled the new attempt.
        ShadowAlertDialog.reset();
        ((TextView) change.findViewById(R.id.oldPassword)).setText(old);
        ((TextView) change.findViewById(R.id.newPassword)).setText(newPassword);
        ((TextView) change.findViewById(R.id.confirmNewPassword)).setText(newPassword);
        // The confirm field always receives the new password, so the only failure this helper can
        // provoke is a wrong old password.
        change.findViewById(R.id.changePassword).performClick();
        // Waits until the dialog is showing and its positive button is on screen. Tests press that
        // button afterwards, so a dialog that is created but not yet shown is not enough.
        host.runUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown();
        }, 10000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not in the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
