/*
 * Drives the SDK as an app would: init with the appKey system property (empty if unset), ask for
 * the install param and print whichever callback answers.
 */
package com.norrivik.quickinstall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK used as an app uses it; Robolectric plays the app. */
@RunWith(RobolectricTestRunner.class)
public class QuickInstallExample {
    private boolean done;

    @Test
    public void run() throws InterruptedException {
        QuickInstall.init(RuntimeEnvironment.getApplication(), System.getProperty("appKey", ""));
        QuickInstall.getInstall(new QuickInstallCallback() {
            public void onSuccess(String param) { System.out.println("param: " + param); done = true; }
            public void onFail(int code, String msg) { System.out.println("fail " + code + ": " + msg); done = true; }
        });
        // Idles the main looper every 10 ms, at most 1000 times, so work posted to it can run,
        // stopping once either callback sets done.
        for (int i = 0; i < 1000 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
