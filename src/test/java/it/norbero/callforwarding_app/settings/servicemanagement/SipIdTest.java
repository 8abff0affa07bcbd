/*
 * Walks to the SIP id screen and checks the automatic and existing-account choices against the
 * SipNetwork registrar. It checks which id is current, which one is registered, and what the app
 * says for bad input. SipNetwork.get().setAccount puts a SIP account on AppHost.SIP_SERVER that
 * the app may later register with. The tests then read the registration both from SipNetwork and
 * from UCFManager's own status.
 */
package it.norbero.callforwarding_app.settings.servicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.norbero.callforwarding_app.AppHost;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import standin.sip.SipNetwork;

/** The personal SIP id, from Main through Settings → Service management → SIP id. */
@RunWith(RobolectricTestRunner.class)
public class SipIdTest {

    private final AppHost host = new AppHost().withCloud();

    @After
    public void stop() {
        host.stop();
    }

    /** Main → Settings → Service management → SIP id. */
    private Activity openSipId() {
        // Each opening adds the cloud account and logs in afresh, since every test has its own
        // host.
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity main = host.loginAs("ann@example.com", "Secret123");
        main.findViewById(R.id.settings).findViewById(R.id.button).performClick();
        Activity settings = host.next(main, 2000);
        settings.findViewById(R.id.service_management).performClick();
        Activity management = host.next(settings, 2000);
        management.findViewById(R.id.sip_id).performClick();
        return host.next(management, 2000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void userShowsAndCopiesTheAutomaticSipIdThenSetsAnExistingOneAndTheAutomaticOneAgain() {
        // An account the user owns on the SIP server, to switch to later.
        SipNetwork.get().setAccount("ann.home", AppHost.SIP_SERVER, "HomePw77");
        Activity sipId = openSipId();
        // The id the app assigned by itself, kept to compare against later.
        String auto = text(sipId, R.id.current_sip_id);

        sipId.findViewById(R.id.auto_sip_id).performClick();
        Activity setAuto = host.next(sipId, 2000);
        // The automatic screen shows that same id.
        assertEquals(auto, text(setAuto, R.id.name));
        // Show password opens a dialog whose message is the password, and its positive button
        // copies it.
        setAuto.findViewById(R.id.tv_show_password).performClick();
        AlertDialog password = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String autoPassword = dialogMessage();
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Copying shows a toast and puts the exact password on the clipboard as the first clip
        // item.
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) setAuto.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(autoPassword, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        setAuto.findViewById(R.id.set_sip_id).performClick();
        // Setting the automatic id while it is already current is refused with a toast.
        assertEquals("Account already set", ShadowToast.getTextOfLatestToast());
        host.back(sipId, 668, setAuto);

        sipId.findViewById(R.id.existing_sip_id).performClick();
        Activity setExisting = host.next(sipId, 2000);
        ((TextView) setExisting.findViewById(R.id.name)).setText("ann.home");
        ((TextView) setExisting.findViewById(R.id.password)).setText("HomePw77");
        setExisting.findViewById(R.id.set_sip_id).performClick();
        // The app signs in to the SIP server with these credentials before closing, hence the long
        // wait.
        host.runUntil(setExisting::isFinishing, 15000);
        assertEquals("Changes applied", ShadowToast.getTextOfLatestToast());
        host.back(sipId, 668, setExisting);
        // The SIP id screen now shows the chosen account.
        assertEquals("ann.home", text(sipId, R.id.current_sip_id));
        // Registration must hold both on the server side and in the SDK's own status.
        host.runUntil(() -> SipNetwork.get().isRegistered("ann.home", AppHost.SIP_SERVER)
                && UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok, 10000);

        sipId.findViewById(R.id.auto_sip_id).performClick();
        setAuto = host.next(sipId, 2000);
        setAuto.findViewById(R.id.set_sip_id).performClick();
        // Switching back makes the app register the automatic id again.
        host.runUntil(setAuto::isFinishing, 10000);
        assertEquals("Changes applied", ShadowToast.getTextOfLatestToast());
        host.back(sipId, 668, setAuto);
        assertEquals(auto, text(sipId, R.id.current_sip_id));
        // The automatic id is registered and the other one no longer is, so only one id stays
        // registered.
        host.runUntil(() -> SipNetwork.get().isRegistered(auto, AppHost.SIP_SERVER)
                && !SipNetwork.get().isRegistered("ann.home", AppHost.SIP_SERVER), 10000);
    }

    @Test
    public void tooShortUsernameAndWrongPasswordShowTheAppsMessages() {
        SipNetwork.get().setAccount("ann.home", AppHost.SIP_SERVER, "HomePw77");
        Activity sipId = openSipId();
        sipId.findViewById(R.id.existing_sip_id).performClick();
        Activity setExisting = host.next(sipId, 2000);
        TextView name = setExisting.findViewById(R.id.name);
        TextView password = setExisting.findViewById(R.id.password);

        // A short name padded with spaces.
        name.setText(" ann5 ");
        password.setText("HomePw77");
        setExisting.findViewById(R.id.set_sip_id).performClick();
        // Read right after the click with no waiting, so this check runs before any contact with
        // the server.
        assertEquals("The username is too short", dialogMessage());

        name.setText("ann.home");
        password.setText("WrongPw1");
        setExisting.findViewById(R.id.set_sip_id).performClick();
        // A real attempt against the server, hence the wait; the app reports its generic invalid
        // username or password message.
        host.runUntil(() -> dialogMessage().equals(setExisting.getString(R.string.cf_wizard_error_invalid_username_or_pwd)), 15000);
        // The screen stays open so the user can correct the input.
        assertTrue(!setExisting.isFinishing());
    }
}
