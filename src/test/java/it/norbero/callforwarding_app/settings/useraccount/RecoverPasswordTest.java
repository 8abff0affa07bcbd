/*
 * Takes the password-recovery screen, opened from login, through an unknown and then a known
 * address. It then logs in with the new password the cloud generated. answer types the address,
 * presses the button and returns the dialog's message. The test reads the new password straight
 * from the cloud, and the confirmation's positive button leads back to Login.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordTest {

    private final AppHost host = new AppHost().withCloud();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void userAsksForANewPasswordAfterAnUnknownAddressAndLogsInWithIt() {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity login = host.loginScreen();
        login.findViewById(R.id.password_recovery).performClick();
        Activity recover = host.next(login, 5000);

        // An unknown address is refused with the not-found message.
        assertEquals(recover.getString(R.string.wizard_norbero_forgot_password_error_username_not_found), answer(recover, "bob@example.com"));
        assertEquals(recover.getString(R.string.wizard_norbero_forgot_password_confirmation), answer(recover, "ann@example.com"));
        // The cloud replaced the password, and the test takes the new one from it directly.
        String newPassword = host.cloud.password("ann@example.com");
        assertNotEquals("Secret123", newPassword);

        // Confirming leads back to a login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity again = host.next(recover, 5000);
        assertEquals(Login.class, again.getClass());
        ((TextView) again.findViewById(R.id.name)).setText("ann@example.com");
        ((TextView) again.findViewById(R.id.password)).setText(newPassword);
        again.findViewById(R.id.login).performClick();
        assertEquals(Main.class, host.next(again, 20000).getClass());
    }

    /** Types the address, asks for a new password and returns the message the app then shows. */
    private String answer(Activity recover, String email) {
        // Clears earlier dialogs so the previous answer's dialog cannot end the wait.
        ShadowAlertDialog.reset();
        ((TextView) recover.findViewById(R.id.email)).setText(email);
        recover.findViewById(R.id.getNewPassword).performClick();
        // Waits until a positive button is on screen, which both the error and the confirmation
        // dialogs have.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown(), 10000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
