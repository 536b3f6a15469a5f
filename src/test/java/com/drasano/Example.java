/*
 * Runs the SDK end to end under Robolectric and prints what it did. run opens the host activity
 * and registers it as the launcher, then plays three hosts in order. First, Unity schedules local
 * notifications and Android fires the alarms. Next, AdMob mediation loads a rewarded ad from a
 * local file server and AdsView plays it. Last, FCM delivers pushes and tokens to a listening app.
 * The three share one HostActivity, so notifications shown by the Unity part are still active when
 * the FCM part prints its own.
 */
package com.drasano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import cdn.StaticFileServer;

import com.drasano.customadsandroid.AdFixture;
import com.drasano.customadsandroid.AdsView;
import com.drasano.customadsandroid.CustomAdsAndroidAdapter;
import com.drasano.customadsandroid.R;
import com.drasano.swsdkapi.FcmHost;
import com.drasano.swsdkapi.SwNotificationCenter;
import com.drasano.swsdkapi.module.FirebaseFcmHelper;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.VersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * The SDK's example, started by the README's command (mvn -q test -Dtest=Example). Under
 * Robolectric it plays only the parts of the hosts that can't run here (a Unity game, AdMob's
 * mediation, FCM) through the SDK's real classes, and prints what the SDK did.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        HostActivity game = Robolectric.setupActivity(HostActivity.class);
        // The activity must be the launcher before any SDK call, because
        // LocalNotificationHelperTest shows that InitNotification picks up HostActivity as the
        // class its notifications open.
        HostActivity.register(game);
        unity(game);
        admob(game);
        fcm(game);
    }

    /**
     * Prints each active notification, reading the extras out of the notification itself and
     * reading SwPush from the intent saved in its content PendingIntent. The level and SwPush
     * fields are printed only when they are present.
     */
    private static void printShown(Context context) {
        for (StatusBarNotification shown : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = shown.getNotification();
            String swPush = shadowOf(n.contentIntent).getSavedIntent().getStringExtra("SwPush");
            System.out.println("  shown id=" + shown.getId() + " title=" + n.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getString(Notification.EXTRA_TEXT) + " when=" + n.when + " badge=" + n.number
                    + (n.extras.containsKey("level") ? " extras.level=" + n.extras.getString("level") : "")
                    + (swPush != null ? " SwPush=" + swPush : ""));
        }
    }

    /** The Unity game calls LocalNotificationHelper with its player activity; Android fires the alarms. */
    private static void unity(HostActivity game) {
        System.out.println("== Unity: local notifications");
        // Init must come first: LocalNotificationHelperTest shows that while notificationClass is
        // null, sends schedule nothing.
        LocalNotificationHelper.InitNotification(game, R.drawable.ic_notification, Color.rgb(255, 140, 0));
        // fireDate is in seconds and is scheduled as an absolute time in milliseconds, so
        // 2000000000 becomes 2000000000000.
        LocalNotificationHelper.SendLocalNotification(game, "{\"id\":1,\"fireDate\":2000000000,\"title\":\"Daily reward\",\"text\":\"Come back for your chest\"}");
        // This one fires 60 s from now; its userInfo level 7 ends up as the string "7" in the
        // shown notification's extras.
        LocalNotificationHelper.SendLocalNotification(game, "{\"id\":2,\"secondsAfter\":60,\"title\":\"Energy\",\"text\":\"Your energy is full\",\"iconBadgeNumber\":3,\"userInfo\":{\"level\":7}}");
        // Here the plain overload schedules a notification 30 s ahead under id 3.
        LocalNotificationHelper.SendLocalNotification(game, 30, "Build done", "Your tower is ready", 3);
        // Without a title this call schedules nothing, so the printed alarm count is 3 rather than
        // 4.
        LocalNotificationHelper.SendLocalNotification(game, "{\"id\":4,\"text\":\"no title: not scheduled\"}");
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        System.out.println("scheduled alarms: " + alarms.getScheduledAlarms().size());
        // The process is set behind other apps because one ranked in front shows nothing when its
        // alarm fires (onlyAnAppInFrontShowsNothing).
        HostActivity.inFront(game, false);
        // HostActivity.fire leaves each alarm scheduled, so the cancels below still have alarms to
        // remove as well as notifications.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            HostActivity.fire(alarm);
        }
        System.out.println("after the alarms fired:");
        printShown(game);
        // Cancelling id 1 removes both its pending alarm and its shown notification.
        LocalNotificationHelper.CancelLocalNotification(game, 1);
        System.out.println("after CancelLocalNotification(1): scheduled " + alarms.getScheduledAlarms().size());
        printShown(game);
        // Afterwards both the alarm count and the shown count print 0, matching what
        // cancelOneThenAll asserts.
        LocalNotificationHelper.CancelAllLocalNotification(game, 3);
        System.out.println("after CancelAllLocalNotification(3): scheduled " + alarms.getScheduledAlarms().size()
                + ", shown " + shadowOf(game.getSystemService(NotificationManager.class)).size());
    }

    /** AdMob's mediation loads and shows a rewarded ad from the stub CDN; Android runs AdsView. */
    private static void admob(Activity host) throws Exception {
        System.out.println("== AdMob: rewarded ad");
        // Each run writes a fresh promo.zip into a new temporary folder, which the local server
        // then serves over HTTP.
        File folder = Files.createTempDirectory("cdn").toFile();
        AdFixture.makeZip(folder, "promo", AdFixture.IMAGES);
        StaticFileServer cdn = new StaticFileServer(folder);
        CustomAdsAndroidAdapter adapter = new CustomAdsAndroidAdapter();
        AdFixture admob = new AdFixture();
        // An empty configuration list is passed; the callback only prints which way initialization
        // went.
        adapter.initialize(host, new InitializationCompleteCallback() {
            public void onInitializationSucceeded() {
                System.out.println("initialize: succeeded");
            }

            public void onInitializationFailed(String error) {
                System.out.println("initialize: failed " + error);
            }
        }, Collections.emptyList());
        VersionInfo own = adapter.getVersionInfo(), sdk = adapter.getSDKVersionInfo();
        System.out.println("adapter version " + own.getMajorVersion() + "." + own.getMinorVersion() + "." + own.getMicroVersion()
                + ", SDK version " + sdk.getMajorVersion() + "." + sdk.getMinorVersion() + "." + sdk.getMicroVersion());
        // load blocks for up to 10 s until AdMob's side receives onSuccess or onFailure.
        admob.load(adapter, host, cdn.url("promo.zip"), "https://play.google.com/store/apps/details?id=com.example.game");
        // The server can stop here because show plays the files already unpacked into the cache;
        // no further download happens.
        cdn.stop();
        // The stubbed media reports a 15000 ms video, so idling for 16 s below runs playback past
        // completion.
        AdsView view = AdFixture.show(adapter, host, new ShadowMediaPlayer.MediaInfo(15000, 0)).get();
        System.out.println("AdsView found: surface=" + (view.surfaceView != null) + " close=" + (view.closeButton != null)
                + " store=" + (view.storeButton != null) + " mute=" + (view.muteButton != null)
                + " endCardPlay=" + (view.endCardPlayButton != null) + " logo=" + (view.logoImage != null)
                + " counter=" + (view.counterText != null) + "; playing " + view.videoPath.replace(host.getCacheDir().getPath(), "<cacheDir>"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        System.out.println("end card visible: " + (view.endCardPlayButton.getVisibility() == View.VISIBLE));
        // By now the video has finished, so the close button ends the ad and AdMob's last recorded
        // event is onAdClosed.
        view.closeButton.performClick();
        System.out.println("AdMob received: " + admob.events);
    }

    /** FCM delivers pushes and a token to the SDK's service; the host app listens. */
    private static void fcm(Activity host) throws Exception {
        System.out.println("== FCM: pushes and tokens");
        Context app = host.getApplicationContext();
        FcmHost.initFirebase(app);
        FcmHost listener = new FcmHost();
        SwNotificationCenter.addListener(listener);
        // The FCM service is created directly and called the way Firebase would call it, with no
        // real FCM involved.
        FirebaseFcmHelper service = Robolectric.buildService(FirebaseFcmHelper.class).create().get();
        service.onMessageReceived(FcmHost.push("New season", "Season 2 has started"));
        service.onMessageReceived(FcmHost.push(null, null, "title", "Gift", "body", "A gift is waiting", "gift", "gems"));
        // This push carries only a campaign field and no title or body.
        service.onMessageReceived(FcmHost.push(null, null, "campaign", "silent"));
        service.onNewToken("token-from-fcm");
        FirebaseFcmHelper.fetchFcmToken(app);
        // Waits until the listener has recorded five calls, so the printout does not run ahead of
        // deliveries.
        listener.awaitCalls(5);
        for (String call : listener.calls) {
            System.out.println("listener: " + call);
        }
        // The application context is used here, so the printout also lists notifications still
        // shown from the Unity part.
        printShown(app);
    }
}
