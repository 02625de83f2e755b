/*
 * Handles Firebase Cloud Messaging events. A refreshed token is saved in AppPreferences and
 * registered with the backend. A data message is either broadcast to the running app or posted as
 * a system notification. onMessageReceived copies the text, url and badge fields into instance
 * fields that setNotification then reads, so these two must run in that order for each message.
 * Registration stores the push id that the server returns under PUSH_ID, the key that
 * SplashActivity polls before it opens the home screen.
 */
package com.quavatro.ezyprocure.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavatro.ezyprocure.R;
import com.quavatro.ezyprocure.activities.EzyProcureHomeActivity;
import com.quavatro.ezyprocure.interfaces.RestCallBack;
import com.quavatro.ezyprocure.model.PushIdResponse;
import com.quavatro.ezyprocure.rest.RestServiceFactory;
import com.quavatro.ezyprocure.rest.dto.requests.PushDataDTO;
import com.quavatro.ezyprocure.utils.AppPreferences;
import com.quavatro.ezyprocure.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class EzyProcureMessagingService extends FirebaseMessagingService {

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyMgr;
    private Notification notification;
    private String notificationMessage = "";
    private String redirectUrl = "";
    private PendingIntent resultPendingIntent;

    /**
     * Last parsed badge value, which setNotification saves only when it is above 0.
     */
    private int badgeCount = 0;
    private int pusdIdToUpdate = 0;
    int mNotificationId = 1;
    private Map<String, String> hashDataMap = new HashMap<>();

    /**
     * Working copy of the stored star-terminated id list, reloaded from preferences on every
     * setNotification call.
     */
    private String notificationId = "";
    int pushId = 0;
    /**
     * Assigned at the start of both onNewToken and onMessageReceived, because setNotification and
     * the registration callback use it without checking for null.
     */
    private AppPreferences appPreferences;

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        appPreferences = new AppPreferences(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name));
        // The token is saved before the network call, so it is kept even when registration fails.
        appPreferences.saveData("KEY_DEVICE_TOKEN", newToken);

        // No network check or retry happens here, and onFailure does nothing, so a failed
        // registration leaves PUSH_ID as it was.
        sendRegistrationToServer(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        appPreferences = new AppPreferences(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name));
        // Only data payloads are handled; a message with no data fields changes nothing here.
        if (message.getData().size() > 0) {
            hashDataMap = message.getData();
            // get returns null for an absent key, so the message text and the url may both be
            // null.
            notificationMessage = message.getData().get("text");
            redirectUrl = message.getData().get("url");
            // A missing or non-numeric "badge" counts as 0, which leaves the stored count unchanged.
            try {
                // For example, "3" gives 3, while " 3" with a space fails to parse and falls to 0.
                badgeCount = Integer.parseInt(message.getData().get("badge"));
            } catch (NumberFormatException e) {
                badgeCount = 0;
            }
            // In the foreground the message is broadcast, to this app alone, for an open screen to
            // show; only in the background is a system notification posted.
            if (!Utils.isAppIsInBackground(getApplicationContext())) {
                // The action string has to match the filter that a receiver registers for, or the
                // broadcast reaches nobody; badgeCount is not saved on this path.
                Intent pushNotification = new Intent("com.sgebiz.ezyprocure.intent.action.receive_notification");
                pushNotification.setPackage(getApplicationContext().getPackageName());
                Bundle bundle = new Bundle();
                bundle.putString("KEY_MESSAGE", notificationMessage);
                bundle.putString("KEY_URL", redirectUrl);
                pushNotification.putExtras(bundle);
                getApplicationContext().sendBroadcast(pushNotification);
            } else {
                setNotification(notificationMessage);
            }
        }
    }

    private void setNotification(String message) {
        // The cast keeps only the low 32 bits of the millisecond clock, so the value can be
        // negative and repeats after about 49 days. It is used both as the notification id and as
        // the PendingIntent request code, so separate notifications do not replace each other.
        int notifyId = (int) System.currentTimeMillis();
        notificationId = appPreferences.getData("KEY_NOTIFICATION_IDS");
        // Ids build up as a star-terminated list, for example "123*" after the first notification
        // and "123*456*" after the next.
        notificationId += notifyId + "*";
        appPreferences.saveData("KEY_NOTIFICATION_IDS", notificationId);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotifyMgr = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mainIntent = new Intent(getApplicationContext(), EzyProcureHomeActivity.class);
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK leaves
        // the home screen as the only activity in its task when the notification is tapped.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        // The home screen receives push id 0 and IS_FROM_NOTIF_CLICK true, whereas SplashActivity
        // passes the stored PUSH_ID.
        bundle.putInt("KEY_PUSH_ID", 0);
        bundle.putString("KEY_URL", redirectUrl);
        bundle.putBoolean("IS_FROM_NOTIF_CLICK", true);
        mainIntent.putExtras(bundle);
        PendingIntent resultIntent = PendingIntent.getActivity(this, notifyId, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message)
                .setAutoCancel(true).setPriority(Notification.PRIORITY_MAX);
        // The channel id and the channel name both come from app_name, so every notification goes
        // through a single channel.
        final String strChannelName = getApplicationContext().getResources().getString(R.string.app_name);
        final String strChannelId = getApplication().getResources().getString(R.string.app_name);
        // From API 26, a notification with no channel is not shown. The builder is therefore
        // rebuilt with the channel id, and the channel is created before notify. Creating an
        // existing channel again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(strChannelId, strChannelName, importance);
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), strChannelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message)
                    .setAutoCancel(true).setPriority(Notification.PRIORITY_MAX);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        // The sound and the tap intent go on whichever builder was chosen; from API 26, the
        // channel's own settings decide the sound.
        mBuilder.setSound(soundUri);
        mBuilder.setContentIntent(resultIntent);
        notification = mBuilder.build();
        if (badgeCount > 0) {
            appPreferences.saveInt("KEY_BADGE_COUNT", badgeCount);
        }
        mNotifyMgr.notify(notifyId, notification);
    }

    /**
     * Send device token id to server
     *
     * @param deviceTokenId
     */
    private void sendRegistrationToServer(String deviceTokenId) {
        // Same registration request that SplashActivity sends; here the id returned overwrites
        // PUSH_ID.
        PushDataDTO pushDataDTO = new PushDataDTO(deviceTokenId, "android");
        RestServiceFactory.getInstance().registerToServer(getApplicationContext(), pushDataDTO, new RestCallBack() {
            @Override
            public void onSuccess(Object obj) {
                // obj is null when a successful reply has an empty body, and then nothing is
                // stored.
                if (obj != null) {
                    PushIdResponse pushIdResponse = (PushIdResponse) obj;
                    if (pushIdResponse != null) {
                        // A non-zero id saved here is what SplashActivity's polling loop waits for
                        // before it opens the home screen.
                        pushId = pushIdResponse.getPushId();
                        appPreferences.saveInt("PUSH_ID", pushId);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

}
