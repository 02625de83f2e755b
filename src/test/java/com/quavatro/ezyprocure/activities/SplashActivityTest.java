/*
 * Checks the first screen's start-up paths against the Backend rule's server: no Play services, a
 * normal registration, no network with a retry, a server error with a retry, and leaving early.
 * Each case ends by asserting what was shown, stored, sent or started. The looper is run by hand,
 * either idle for a fixed span of its clock or through Backend.idleUntil while replies come in on
 * other threads.
 */
package com.quavatro.ezyprocure.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quavatro.ezyprocure.Backend;
import com.quavatro.ezyprocure.R;
import com.quavatro.ezyprocure.utils.AppPreferences;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final Backend backend = new Backend();

    /**
     * Robolectric's package manager starts without this package, so only tests that call this pass
     * the Play services check.
     */
    private static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    @Test
    public void withoutPlayServicesShowsErrorDialogAndNeverPolls() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Ten seconds of looper clock give any delayed or repeating work the chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A polling tick would show the error dialog again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AppPreferences preferences = new AppPreferences(splash, splash.getString(R.string.app_name));
        // No registration happened, so the token read falls back to the empty default.
        assertEquals("", preferences.getData("KEY_DEVICE_TOKEN"));
    }

    @Test
    public void launchRegistersTokenAndOpensHomeWithPushId() throws Exception {
        installPlayServices();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertTrue(Backend.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(EzyProcureHomeActivity.class.getName(), home.getComponent().getClassName());
        AppPreferences preferences = new AppPreferences(splash, splash.getString(R.string.app_name));
        // The server's records start empty in each test, so this first device token gets id 1,
        // which is stored and passed to the home screen.
        assertEquals(1, preferences.getInt("PUSH_ID"));
        assertEquals(1, home.getIntExtra("KEY_PUSH_ID", 0));
        String token = preferences.getData("KEY_DEVICE_TOKEN");
        // The registration body must carry the same token that was stored, with deviceType
        // android.
        assertEquals("{\"deviceToken\":\"" + token + "\",\"deviceType\":\"android\"}",
                backend.server.takeRequest().getBody().snapshot().utf8());
    }

    @Test
    public void offlineRetrySendsRegistrationOnceNetworkIsBack() throws Exception {
        installPlayServices();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, NetworkUtils reports offline, and the test expects a dialog in
        // place of a request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The network must be back before the click, or the retry would find it still offline.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Backend.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
        // Exactly one request means nothing went out while the device was offline.
        assertEquals(1, backend.server.getRequestCount());
    }

    @Test
    public void registrationErrorShowsRetryThatOpensHome() throws Exception {
        installPlayServices();
        // A QueueDispatcher hands out enqueued replies in order, so the first call gets 500 and
        // the retried one gets id 4.
        backend.server.setDispatcher(new QueueDispatcher());
        backend.server.enqueue(new MockResponse().setResponseCode(500));
        backend.server.enqueue(new MockResponse().setBody("{\"id\":4}"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The 500 reply must bring up a dialog whose positive button retries.
        assertTrue(Backend.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
        // 4 can only come from the second reply, which shows the retry reached the server again.
        assertEquals(4, shadowOf(splash).getNextStartedActivity().getIntExtra("KEY_PUSH_ID", 0));
    }

    @Test
    public void leavingWithinTheFirstSecondsOpensNothing() {
        installPlayServices();
        Context app = RuntimeEnvironment.getApplication();
        new AppPreferences(app, app.getString(R.string.app_name)).saveInt("PUSH_ID", 1);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The screen goes through pause, stop and destroy at once, before the looper has run any
        // queued work.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Work left queued after destroy must not start any screen, even with a push id already
        // stored.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
