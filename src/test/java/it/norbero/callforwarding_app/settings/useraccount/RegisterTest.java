/*
 * Covers the registration screen and the statement list it shares with the profile and the daily
 * check. The cases are a new account, activation, refused input, a statement added later and a
 * withdrawn optional one. addStatements puts one mandatory and one optional statement on the
 * cloud. fill writes the text fields and host.answer ticks a radio button on a row of the
 * statements list; both stay as set between register presses, so each step builds on the last.
 * registerError and sendActivationLinkAgain reset the shadow dialogs or toasts so their waits
 * match only what the current press produces.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
        addStatements();
        Activity login = host.loginScreen();
        Activity register = openRegister(login);

        fill(register, "bea@example.com", "Secret123", "Secret123");
        // The mandatory statement is accepted and the optional one declined, which still allows
        // registering.
        host.answer(statements(register), 0, R.id.rb_accept);
        host.answer(statements(register), 1, R.id.rb_decline);
        register.findViewById(R.id.register).performClick();
        // The finish button shows once the cloud holds the account, still not activated.
        host.runUntil(() -> register.findViewById(R.id.finish).isShown(), 10000);
        assertEquals(CloudServer.AccountState.NOT_ACTIVATED, host.cloud.accountState("bea@example.com"));

        // Activates the account as if the user had followed the activation link.
        host.cloud.activateAccount("bea@example.com");
        register.findViewById(R.id.finish).performClick();
        // With the account active, finish logs in and opens Main.
        Activity main = host.next(register, 20000);

        assertEquals(Main.class, main.getClass());
        host.runUntil(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);
        assertTrue(UCFCloudManager.isLoggedIn());
        assertEquals("Bea", UCFCloudManager.getInstance(main).getCurrentUser().getName());
    }

    @Test
    public void anAccountNotYetActivatedIsOfferedTheActivationMailAgainOnRegisterAndOnLogin() {
        addStatements();
        Activity login = host.loginScreen();
        Activity register = openRegister(login);
        fill(register, "bea@example.com", "Secret123", "Secret123");
        host.answer(statements(register), 0, R.id.rb_accept);
        host.answer(statements(register), 1, R.id.rb_accept);
        register.findViewById(R.id.register).performClick();
        host.runUntil(() -> register.findViewById(R.id.finish).isShown(), 10000);

        // Without activation, finish shows the not-activated dialog.
        register.findViewById(R.id.finish).performClick();
        sendActivationLinkAgain(register);
        // Goes back to the login screen that opened registration.
        register.onBackPressed();
        ((TextView) login.findViewById(R.id.name)).setText("bea@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("Secret123");
        login.findViewById(R.id.login).performClick();
        // The login meets the same not-activated dialog and offers the link again.
        sendActivationLinkAgain(login);

        // Neither route activated the account or logged it in.
        assertEquals(CloudServer.AccountState.NOT_ACTIVATED, host.cloud.accountState("bea@example.com"));
        assertFalse(UCFCloudManager.isLoggedIn());
    }

    @Test
    public void whoComesBackLaterToLogInFindsTheNewAccountFilledIn() throws Exception {
        addStatements();
        Activity register = openRegister(host.loginScreen());
        fill(register, "bea@example.com", "Secret123", "Secret123");
        host.answer(statements(register), 0, R.id.rb_accept);
        host.answer(statements(register), 1, R.id.rb_accept);
        register.findViewById(R.id.register).performClick();
        host.runUntil(() -> register.findViewById(R.id.finish).isShown(), 10000);
        // Ends the app mid-flow; the cloud is restarted and the account is activated while the app
        // is down.
        host.stop();
        host.cloud.start();
        host.cloud.activateAccount("bea@example.com");

        Activity login = host.loginScreen();
        // The fresh login screen is filled with the registered address and password, with remember
        // me ticked.
        assertEquals("bea@example.com", ((TextView) login.findViewById(R.id.name)).getText().toString());
        assertEquals("Secret123", ((TextView) login.findViewById(R.id.password)).getText().toString());
        assertTrue(((android.widget.CheckBox) login.findViewById(R.id.cb_remember_me)).isChecked());
        login.findViewById(R.id.login).performClick();
        assertEquals(Main.class, host.next(login, 20000).getClass());
    }

    @Test
    public void registrationIsRefusedWithTheAppsMessages() {
        addStatements();
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity register = openRegister(host.loginScreen());

        // A mismatched confirmation is checked first.
        fill(register, "bea@example.com", "Secret123", "Secret124");
        assertEquals(register.getString(R.string.wizard_error_passwords_mismatch), registerError(register));
        fill(register, "bea@example.com", "Secret123", "Secret123");
        // Only the first statement is answered, so the second is still waiting.
        host.answer(statements(register), 0, R.id.rb_accept);
        assertEquals(register.getString(R.string.wizard_error_terms_waiting), registerError(register));
        // Both are answered, but the mandatory one is declined.
        host.answer(statements(register), 0, R.id.rb_decline);
        host.answer(statements(register), 1, R.id.rb_accept);
        assertEquals(register.getString(R.string.wizard_error_mandatory_terms_not_accepted), registerError(register));
        host.answer(statements(register), 0, R.id.rb_accept);
        // All statements are accepted; now the address already used by the existing account is
        // tried.
        fill(register, "ann@example.com", "Secret123", "Secret123");
        assertEquals(register.getString(R.string.wizard_error_email_already_in_use), registerError(register));
        // A weak password is refused with the message used when changing passwords.
        fill(register, "bea@example.com", "secret", "secret");
        assertEquals(register.getString(R.string.wizard_norbero_change_password_error_new_password_not_allowed), registerError(register));

        // None of the refused attempts created an account.
        assertEquals(CloudServer.AccountState.NONE, host.cloud.accountState("bea@example.com"));
    }

    @Test
    public void aStatementAddedLaterIsFoundByTheDailyCheckAndAcceptedOnRegisterFromMain() {
        addStatements();
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        host.loginAs("ann@example.com", "Secret123");
        // A third, mandatory statement is added after login.
        host.cloud.addGdprStatement("3", true, "terms", "Terms 2", "New terms", "https://example.com/terms");

        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Fires the first RTC_WAKEUP alarm scheduled, the daily check, instead of waiting for it.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.getType() == AlarmManager.RTC_WAKEUP).findFirst().get());
        UCFCloudManager cloud = UCFCloudManager.getInstance(host.app);
        // The check logs the user out but keeps the current user while the new statement is
        // pending.
        host.runUntil(() -> !UCFCloudManager.isLoggedIn() && !UCFCloudManager.isLoggingIn() && cloud.getCurrentUser() != null, 20000);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 tells the user that action is required.
        assertEquals(host.app.getString(R.string.cf_action_required), shadowOf(shadowOf(notifications).getNotification(1)).getContentText());

        // On relaunch, Main starts Register in statement-only mode: save is shown and the address
        // field is hidden.
        Activity register = host.startedBy(host.launch());
        assertEquals(Register.class, register.getClass());
        assertTrue(register.findViewById(R.id.save).isShown());
        assertFalse(register.findViewById(R.id.email).isShown());
        // All three rows are accepted, including the new one.
        for (int i = 0; i < 3; i++)
            host.answer(statements(register), i, R.id.rb_accept);
        register.findViewById(R.id.save).performClick();

        // Saving logs in again and returns to Main with a toast.
        assertEquals(Main.class, host.next(register, 20000).getClass());
        assertTrue(UCFCloudManager.isLoggedIn());
        assertEquals(register.getString(R.string.profile_correctly_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fromTheProfileTheUserWithdrawsAnOptionalStatement() {
        addStatements();
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity main = host.loginAs("ann@example.com", "Secret123");
        main.findViewById(R.id.settings).findViewById(R.id.button).performClick(); // the round button's face
        Activity settings = host.next(main, 5000);
        settings.findViewById(R.id.user_account).performClick();
        Activity account = host.next(settings, 5000);
        account.findViewById(R.id.profile).performClick();
        Activity profile = host.next(account, 5000);

        // Terms of use opens Register in the same statement-only mode, without logout.
        profile.findViewById(R.id.tv_terms_of_use).performClick();
        Activity register = host.next(profile, 5000);
        assertTrue(register.findViewById(R.id.save).isShown());
        assertFalse(register.findViewById(R.id.logout).isShown());
        RecyclerView statements = statements(register);
        // Rows are bound later, so the test waits until the first one exists before reading it.
        host.runUntil(() -> statements.findViewHolderForAdapterPosition(0) != null, 5000);
        // The mandatory statement already shows as accepted.
        assertTrue(((android.widget.RadioButton) statements.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rb_accept)).isChecked());
        // Declines the optional statement.
        host.answer(statements, 1, R.id.rb_decline);
        register.findViewById(R.id.save).performClick();
        // Saving closes the screen.
        host.runUntil(register::isFinishing, 20000);

        assertTrue(UCFCloudManager.isLoggedIn());
        // The user stays logged in, and the declined statement is stored with accepted set to -1.
        assertEquals(-1, UCFCloudManager.getInstance(register).getAllGdprStms().get(1).getAccepted());
        // The screen returns RESULT_FIRST_USER to the profile.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(register).getResultCode());
    }

    private void addStatements() {
        // Statement 1 is mandatory (true) and statement 2 is optional: the tests show that
        // declining 1 blocks registering and declining 2 does not.
        host.cloud.addGdprStatement("1", true, "privacy", "Privacy", "We keep your data", "https://example.com/privacy");
        host.cloud.addGdprStatement("2", false, "marketing", "News", "We send news", "");
    }

    private Activity openRegister(Activity login) {
        login.findViewById(R.id.register).performClick();
        return host.next(login, 10000);
    }

    private static RecyclerView statements(Activity register) {
        // host.answer addresses the rows of this list by position.
        return register.findViewById(R.id.rv_cloud_gdpr_stms);
    }

    /**
     * Name and surname are always the same; only the address and the two passwords vary.
     */
    private static void fill(Activity register, String email, String password, String confirmation) {
        ((TextView) register.findViewById(R.id.name)).setText("Bea");
        ((TextView) register.findViewById(R.id.surname)).setText("Verdi");
        ((TextView) register.findViewById(R.id.email)).setText(email);
        ((TextView) register.findViewById(R.id.password)).setText(password);
        ((TextView) register.findViewById(R.id.password2)).setText(confirmation);
    }

    /** Presses register, and returns the message of the error dialog the app shows, closing it. */
    private String registerError(Activity register) {
        ShadowAlertDialog.reset();
        register.findViewById(R.id.register).performClick();
        // Only dialogs with this title count, so other dialogs are ignored.
        String title = register.getString(R.string.account_creation_error);
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed first, since the shadow still holds the message afterwards.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits for the "not activated" dialog, and presses its button that sends the activation link again. */
    private void sendActivationLinkAgain(Activity screen) {
        // Clears earlier toasts so the wait below matches only the toast this press causes.
        ShadowToast.reset();
        String message = screen.getString(R.string.wizard_norbero_register_error_account_not_activated);
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        // The positive button sends the activation link again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> screen.getString(R.string.wizard_norbero_activation_link_sent).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Clears the dialog so the next call, on another screen, waits for a new one.
        ShadowAlertDialog.reset();
    }
}
