/*
 * Feeds pushes and new tokens straight into the messaging service and checks three outcomes: an
 * in-app dialog on a resumed home screen, a status-bar notification when the app counts as in the
 * background, and token registration with the server. The background case goes on to open home
 * from the notification's saved tap intent, which ties it to the badge-clear request the home
 * screen sends. The service, the home screen and these assertions share AppPreferences, all in the
 * file named after the app.
 */
package com.quavatro.ezyprocure.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.quavatro.ezyprocure.activities.EzyProcureHomeActivity;

import com.quavatro.ezyprocure.Backend;
import com.quavatro.ezyprocure.R;
import com.quavatro.ezyprocure.utils.AppPreferences;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EzyProcureMessagingServiceTest {

    @Rule
    public final Backend backend = new Backend();

    /**
     * JUnit builds a new instance for each test, so the service and preferences are fresh each
     * time, over Robolectric's reset application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppPreferences preferences = new AppPreferences(app, app.getString(R.string.app_name));

    private final EzyProcureMessagingService service =
            Robolectric.buildService(EzyProcureMessagingService.class).create().get();

    /**
     * Arguments come in key, value pairs that fill the message's data map; passing none gives a
     * message with no data.
     */
    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void pushInFrontShowsOnHomeAndItsButtonOpensTheUrl() {
        // setup() resumes the home screen, which registers its receiver, so it is listening when
        // the push comes.
        EzyProcureHomeActivity home = Robolectric.buildActivity(EzyProcureHomeActivity.class).setup().get();
        service.onMessageReceived(push("text", "Order shipped", "url", "https://backend.example/orders/9", "badge", "2"));
        // The broadcast is delivered through the looper, so it must idle before the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();

        // The broadcast is limited to this app's own package.
        assertEquals(app.getPackageName(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getPackage());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Order shipped", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = home.findViewById(R.id.webView);
        assertEquals("https://backend.example/orders/9", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pushInBackgroundPostsNotificationThatOpensHomeOnItsUrl() throws Exception {
        // An empty process list makes Utils.isAppIsInBackground answer true.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        // These stored values are what the home screen sends when it is opened from the
        // notification.
        preferences.saveInt("PUSH_ID", 5);
        preferences.saveData("KEY_DEVICE_TOKEN", "token-5");
        service.onMessageReceived(push("text", "Order shipped", "url", "https://backend.example/orders/9", "badge", "2"));

        StatusBarNotification[] posted = app.getSystemService(NotificationManager.class).getActiveNotifications();
        assertEquals(1, posted.length);
        assertEquals("Order shipped", posted[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
        // Posted notification ids are kept in one string, each followed by an asterisk.
        assertEquals(posted[0].getId() + "*", preferences.getData("KEY_NOTIFICATION_IDS"));
        // The badge count comes from the push's badge value, 2.
        assertEquals(2, preferences.getInt("KEY_BADGE_COUNT"));

        // The saved intent is what a tap on the notification would launch.
        Intent tap = shadowOf(posted[0].getNotification().contentIntent).getSavedIntent();
        EzyProcureHomeActivity home = Robolectric.buildActivity(EzyProcureHomeActivity.class, tap).setup().get();
        WebView webView = home.findViewById(R.id.webView);
        assertEquals("https://backend.example/orders/9", shadowOf(webView).getLastLoadedUrl());
        RecordedRequest badgeClear = backend.server.takeRequest();
        assertEquals("PUT /api/notifications/badge?clearBadge=true HTTP/1.1", badgeClear.getRequestLine());
        // Id 5 and token-5 come from preferences, not from the push.
        assertEquals("{\"deviceToken\":\"token-5\",\"id\":5}", badgeClear.getBody().snapshot().utf8());
    }

    @Test
    public void pushWithoutBadgeInBackgroundStillPostsNotification() {
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        service.onMessageReceived(push("text", "Order shipped", "url", "https://backend.example/orders/9"));

        // A missing badge value must not stop the notification from being posted.
        assertEquals(1, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void pushWithoutDataPostsAndBroadcastsNothing() {
        // With an empty data map, the service neither posts nor broadcasts.
        service.onMessageReceived(push());

        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        service.onNewToken("new-token");

        // The registration reply comes in on another thread, so the looper steps until the stored
        // id turns 1.
        assertTrue(Backend.idleUntil(() -> preferences.getInt("PUSH_ID") == 1));
        assertEquals("new-token", preferences.getData("KEY_DEVICE_TOKEN"));
        // The body carries the new token with deviceType android, the same form the splash screen
        // sends.
        assertEquals("{\"deviceToken\":\"new-token\",\"deviceType\":\"android\"}",
                backend.server.takeRequest().getBody().snapshot().utf8());
    }
}
