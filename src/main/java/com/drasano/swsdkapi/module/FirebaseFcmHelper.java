/*
 * Receives Firebase Cloud Messaging pushes and token updates and hands them to the SDK through
 * SwNotificationCenter. Each incoming message's notification title and body are merged with its
 * data fields, and the merged map, flattened to a string, is posted under "SwPush". When the map
 * holds both a title and a body, a system notification is also shown that relaunches the app with
 * the same string as an extra. Tokens, whether pushed by Firebase or fetched on request, are
 * posted under "SwfcmToken". The static counter mid is shared by every message in the process and
 * gives each notification its ID and request code.
 */
package com.drasano.swsdkapi.module;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drasano.swsdkapi.GeneralUtil;
import com.drasano.swsdkapi.SwNotificationCenter;
import com.drasano.swsdkapi.SwsdkAPI;

import java.util.HashMap;

public class FirebaseFcmHelper extends FirebaseMessagingService {
    /**
     * Static, so it restarts at 0 with each new process; the first notification uses 0 and the
     * second uses 1.
     */
    static int mid = 0;

    @Override
    public void onCreate() {
        SwsdkAPI.debugLog("FirebaseFcmHelper onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        SwsdkAPI.debugLog("FirebaseFcmHelper onDestroy");
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        SwsdkAPI.debugLog("FirebaseFcmHelper: onMessageReceived");

        // These lines only print setup guidance, and they run for every message received.
        SwsdkAPI.debugLog("if you cannot see icon, please check icon spec.\n Icon needs to be transparent png with only white color");
        SwsdkAPI.debugLog("========================================================================================");
        SwsdkAPI.debugLog("icon name MUST be named ic_notification in drawable folders");
        SwsdkAPI.debugLog("you need to override default icon by putting your icon in drawable and this in your manifest.xml\n<meta-data android:name=\"com.google.firebase.messaging.default_notification_icon android:resource=\"@drawable/ic_notification\" />");
        SwsdkAPI.debugLog("you can also override icon color by adding:\n<meta-data android:name=\"com.google.firebase.messaging.default_notification_color android:resource=\"@color/colorAccent\" />");
        SwsdkAPI.debugLog("if you sent 'data message', you must also declare fields 'title' and 'body'");
        SwsdkAPI.debugLog("e.g.:\n{    \"registration_ids\" : [\"id\"],\n    \"data\": {\n        \"title\": \"mytitle\",\n        \"body\": \"mybody\",\n     }\n}");
        SwsdkAPI.debugLog("========================================================================================");


        // As an example, a notification titled "A" plus data {"title":"B","k":"1"} yields title
        // "B", body from the notification, and k "1".
        HashMap<String, String> map = new HashMap<>();
        // read title and body from the notification payload first
        if (message.getNotification() != null) {
            map.put("title", message.getNotification().getTitle());
            map.put("body", message.getNotification().getBody());
        }
        // merge data message fields, overriding notification fields
        if (message.getData().size() > 0) {
            map.putAll(message.getData());
        }

        // The same string goes both to SDK listeners and onto the launch intent, so either path
        // sees identical push data.
        String pushData = GeneralUtil.mapToString(map);


        HashMap<String, String> sdkMap = new HashMap<>();
        sdkMap.put("SwPush", pushData);
        // This is posted before the title/body check, so listeners also get data-only pushes that
        // will never show a notification.
        SwNotificationCenter.postNotification(getApplicationContext(), SwNotificationCenter.NotificationType.SdkReceivePushMsg, sdkMap);



        // A notification payload always puts both keys, even when a value is null, so in practice
        // only data messages lacking either field stop here.
        if (!(map.containsKey("title") && map.containsKey("body"))) {
            SwsdkAPI.errorLog("FirebaseFcmHelper: push message no title or body");
            return;
        }

        // The app's own launcher activity is reopened. CLEAR_TOP brings an existing instance
        // forward instead of stacking a new copy.
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        intent.putExtra("SwPush", pushData);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification's ID as request code, so each notification keeps its own SwPush extra.
        // After a restart the ID comes round again, and the push that replaces the notification
        // replaces its SwPush too.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, mid/*request code*/, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // The icon is looked up by name at runtime, so the host app supplies its own
        // ic_notification drawable.
        int identifier = getResources().getIdentifier("ic_notification","drawable",getApplicationContext().getPackageName());
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "fcm_default_channel")
                        .setContentTitle(map.get("title"))
                        .setContentText(map.get("body"))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true)
                        .setSmallIcon(identifier)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel ID must match the one given to the builder. Re-creating an existing channel
        // on each message leaves the channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // Since android Oreo notification channel is needed.
            NotificationChannel channel = new NotificationChannel("fcm_default_channel",
                    "Notification channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The post-increment uses the same value as the request code above and only then advances
        // mid for the next message.
        notificationManager.notify(mid++ /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(final String newToken) {
        SwsdkAPI.debugLog("receive FCM token:" + newToken);

        HashMap<String, String> sdkMap = new HashMap<>();
        sdkMap.put("SwfcmToken", newToken);
        SwNotificationCenter.postNotification(getApplicationContext(), SwNotificationCenter.NotificationType.SdkAutoFcmToken, sdkMap);
        // The fixed topic is subscribed again on every token refresh, so the subscription follows
        // the current token.
        subscribeToTopic("drasano_topic");
    }

    /**
     * Asynchronous: the method returns at once, and the result arrives later as either a
     * SdkManualFcmToken or a SdkManualFcmTokenFail notification posted with the given context.
     */
    public static void fetchFcmToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            SwsdkAPI.errorLog("Fetch FCM token failed");
                            if (task.getException() != null) {
                                task.getException().printStackTrace();
                            }
                            // On failure, a null map is posted, so listeners for the fail type get
                            // no payload.
                            SwNotificationCenter.postNotification(context, SwNotificationCenter.NotificationType.SdkManualFcmTokenFail, null);
                            return;
                        }
                        String newToken = task.getResult().getToken();
                        HashMap<String, String> sdkMap = new HashMap<>();
                        sdkMap.put("SwfcmToken", newToken);
                        SwNotificationCenter.postNotification(context, SwNotificationCenter.NotificationType.SdkManualFcmToken, sdkMap);
                    }
                });
    }


    /**
     * The Task returned by Firebase is dropped, so callers get no word on whether the subscription
     * succeeded; the same holds for unsubscribeFromTopic.
     */
    public static void subscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

}
