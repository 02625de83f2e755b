/*
 * Drives a cold start as Robolectric sees it. The launcher intent opens the first screen, and the
 * looper runs until that screen starts another, whose intent is then built into the next screen.
 * Afterwards it prints what registration left in AppPreferences and every request the Backend
 * rule's server recorded, so a run shows the app's whole start-up traffic.
 */
package com.quavatro.ezyprocure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.quavatro.ezyprocure.utils.AppPreferences;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app on a Robolectric device with Play services, against the backend stand-in, as a
 * user's tap on its icon would: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Without this package the Play services check fails, and start-up stops at an error
        // dialog.
        shadowOf(app.getPackageManager()).installPackage(playServices);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> splash = start(launch);
        // Replies to start-up requests arrive on other threads, so the looper must keep stepping
        // until a next screen is queued.
        Backend.idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Only a screen that finished itself is torn down; one still live is left as it is.
        if (splash.get().isFinishing()) {
            splash.destroy();
        }
        start(next);

        AppPreferences preferences = new AppPreferences(app, app.getString(R.string.app_name));
        System.out.println("KEY_DEVICE_TOKEN: " + preferences.getData("KEY_DEVICE_TOKEN"));
        System.out.println("PUSH_ID: " + preferences.getInt("PUSH_ID"));
        RecordedRequest request;
        // takeRequest gives null after one second with nothing waiting, which ends the loop.
        while ((request = backend.server.takeRequest(1, TimeUnit.SECONDS)) != null) {
            System.out.println("Backend got: " + request.getRequestLine() + " " + request.getBody().snapshot().utf8());
        }
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Screen: " + screen.getSimpleName());
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
