/*
 * Runs the app's start once on Robolectric and prints where it ends up. It reports whether
 * UCFAppService is ready, each screen reached by following started activities, and the texts of
 * the last one. main lets it run outside a test runner and exits with 0 only when the test passed.
 */
package it.norbero.callforwarding_app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.norbero.callforwarding_sdk.UCFAppService;

/**
 * The program's start on the Robolectric host: the app is created, Launcher starts UCFAppService,
 * waits for it and opens the next screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        AppHost host = new AppHost();
        Activity screen = host.launch();
        System.out.println("Service ready: " + UCFAppService.isReady());
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        // Each screen's started activity becomes the next, until one starts nothing.
        for (Activity next = host.startedBy(screen); next != null; next = host.startedBy(screen)) {
            screen = next;
            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        }
        System.out.println("It shows: " + AppHost.visibleTexts(screen));
    }
}
