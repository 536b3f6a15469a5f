package com.drasano.swsdkapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FCM's and the host app's side for the example and the tests: the app's Firebase configuration,
 * pushes as FCM delivers them, and a listener that records what SwNotificationCenter hands on.
 */
public class FcmHost implements SwNotificationCenter.Listener {

    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** What the host app's google-services configuration would give; nothing is fetched. */
    public static void initFirebase(Context context) {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("AIzaSyA-0123456789abcdefghijklmnopqrstu")
                .setProjectId("drasano-sdk")
                .setGcmSenderId("1234567890")
                .build());
    }

    /** A push as FCM delivers it: a notification part when title or body is given, and data pairs. */
    public static RemoteMessage push(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        if (title != null || body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Idles the main looper until the listener has been called count times, for at most 10 s. */
    public void awaitCalls(int count) throws InterruptedException {
        for (int i = 0; i < 200 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Override
    public void onNotification(Context context, SwNotificationCenter.NotificationType type, HashMap<String, String> map) {
        calls.add(type + " " + map);
    }
}
