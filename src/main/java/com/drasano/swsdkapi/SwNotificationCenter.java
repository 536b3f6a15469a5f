/*
 * Fans the SDK's notifications out to listeners kept in one static list. postNotification calls
 * every registered listener in turn, on the caller's own thread, passing the same context, type
 * and map to each.
 */
package com.drasano.swsdkapi;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each notification of the SDK (pushes and FCM tokens) to every listener registered here.
 */
public class SwNotificationCenter {

    public enum NotificationType {
        SdkReceivePushMsg, SdkAutoFcmToken, SdkManualFcmToken, SdkManualFcmTokenFail
    }

    /**
     * The map is null for SdkManualFcmTokenFail.
     */
    public interface Listener {
        void onNotification(Context context, NotificationType type, HashMap<String, String> map);
    }

    /**
     * A copy-on-write list lets listeners be added while a post is iterating; that post sees only
     * the listeners present when it began. Nothing removes a listener, and one added twice is
     * called twice.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void postNotification(Context context, NotificationType type, HashMap<String, String> map) {
        for (Listener listener : listeners) {
            listener.onNotification(context, type, map);
        }
    }
}
