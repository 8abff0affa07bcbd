/*
 * One end-to-end Robolectric test: it signs in against the host's cloud, opens About from the main
 * screen, checks the version text, then drives the hidden gestures and inspects their effects on
 * disk.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** About: the version, and the hidden gestures that share and delete the app's logs. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private final AppHost host = new AppHost().withCloud();

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so host.stop is always reached.
        host.stop();
    }

    @Test
    public void tenTapsShareTheEncryptedLogZipAndAHoldDeletesTheLogs() throws Exception {
        host.cloud.addAccount("ann@example.com", "Secret123", "Ann", "Rossi");
        Activity main = host.loginAs("ann@example.com", "Secret123");
        main.findViewById(R.id.button_info).performClick();
        Activity about = host.startedBy(main);
        assertEquals("Version 4.5.1-01", ((TextView) about.findViewById(R.id.version)).getText().toString());

        View top = about.findViewById(R.id.topView);
        for (int i = 0; i < 10; i++)
            top.performClick();
        // A one-element array lets the lambda below store the intent, since a captured local must
        // be effectively final.
        Intent[] share = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the result is kept in share[0]
        // rather than fetched again.
        host.runUntil(() -> (share[0] = shadowOf(about).getNextStartedActivity()) != null, 5000);
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        assertEquals("application/zip", share[0].getType());
        Uri zip = share[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.norbero.callme.provider", zip.getAuthority());
        // the provider's "logs" path is the Documents dir (opening it through the resolver needs a JVM opened to Robolectric)
        File documents = host.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Counts every line across all entries of the zip.
        int lines = 0;
        // The zip is opened by file name from the Documents dir, taken from the URI's last
        // segment.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(documents, zip.getLastPathSegment())))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // lines++ sits in the update clause, so it counts each line after its checks pass.
                for (String line = reader.readLine(); line != null; line = reader.readLine(), lines++) {
                    assertTrue(line, line.startsWith("01"));
                    assertFalse(line, line.contains("UCFAppService"));
                }
            }
        }
        // Without this check an empty zip would pass the loop vacuously.
        assertTrue(lines > 0);

        // The view is kept pressed through the hold and released only after the toast appears.
        top.setPressed(true);
        top.performLongClick();
        host.runUntil(() -> "Logs cleared".equals(ShadowToast.getTextOfLatestToast()), 6000);
        top.setPressed(false);
        File logDir = new File(documents, it.norbero.callforwarding_sdk.logger.Log.getLogConfiguration().getFileDirName());
        // Deletion is awaited by polling until the directory has no entries.
        host.runUntil(() -> logDir.list().length == 0, 2000);
    }
}
