package com.drasano.swsdkapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.drasano.HostActivity;
import com.drasano.swsdkapi.module.FirebaseFcmHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirebaseFcmHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final FcmHost listener = new FcmHost();
    private final ShadowNotificationManager shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private FirebaseFcmHelper service;

    @Before
    public void startService() {
        FcmHost.initFirebase(app);
        HostActivity.register(app);
        SwNotificationCenter.addListener(listener);
        service = Robolectric.buildService(FirebaseFcmHelper.class).create().get();
    }

    @Test
    public void pushReachesListenersWithDataOverridingNotificationFields() throws Exception {
        service.onMessageReceived(FcmHost.push("Sale", "Half price", "title", "Flash sale", "item", "sword"));
        assertEquals(1, listener.calls.size());
        assertTrue(listener.calls.get(0).startsWith("SdkReceivePushMsg {SwPush="));
        JSONObject push = new JSONObject(listener.calls.get(0).replaceFirst("^[^=]*=", "").replaceFirst("}$", ""));
        assertEquals("Flash sale", push.getString("title"));
        assertEquals("Half price", push.getString("body"));
        assertEquals("sword", push.getString("item"));
    }

    @Test
    public void eachPushWithTitleAndBodyShowsItsOwnNotification() {
        service.onMessageReceived(FcmHost.push("Earlier", "Push"));
        service.onMessageReceived(FcmHost.push(null, null, "title", "Hi", "body", "There"));
        Notification notification = shown.getAllNotifications().get(1);
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("There", notification.extras.getString(Notification.EXTRA_TEXT));
        String swPush = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("SwPush");
        assertEquals("SdkReceivePushMsg {SwPush=" + swPush + "}", listener.calls.get(1));
        assertEquals(HostActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPushAfterARestartReplacesTheNotificationAndItsSwPush() throws Exception {
        Field mid = FirebaseFcmHelper.class.getDeclaredField("mid");
        mid.setAccessible(true);
        mid.setInt(null, 0);
        service.onMessageReceived(FcmHost.push("Before", "Restart"));
        mid.setInt(null, 0); // the process restarted before the first notification was tapped
        service.onMessageReceived(FcmHost.push("After", "Restart"));
        String swPush = shadowOf(shown.getNotification(0).contentIntent).getSavedIntent().getStringExtra("SwPush");
        assertEquals("SdkReceivePushMsg {SwPush=" + swPush + "}", listener.calls.get(1));
    }

    @Test
    public void pushWithoutTitleOrBodyIsHandedOnButShowsNothing() {
        service.onMessageReceived(FcmHost.push(null, null, "title", "only a title"));
        assertEquals(Collections.singletonList("SdkReceivePushMsg {SwPush={\"title\":\"only a title\"}}"), listener.calls);
        assertEquals(0, shown.size());
    }

    @Test
    public void newTokenReachesListeners() {
        service.onNewToken("token-1");
        assertEquals(Arrays.asList("SdkAutoFcmToken {SwfcmToken=token-1}"), listener.calls);
    }

    @Test
    public void fetchFcmTokenFailureReachesListenersWithNoMap() throws Exception {
        FirebaseFcmHelper.fetchFcmToken(app);
        listener.awaitCalls(1);
        assertEquals(Arrays.asList("SdkManualFcmTokenFail null"), listener.calls);
    }
}
