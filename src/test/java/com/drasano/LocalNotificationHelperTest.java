/*
 * Checks LocalNotificationHelper's scheduling, showing and cancelling through the Android shadows.
 * Each test starts from a fresh game that is registered as launcher and ranked behind other apps,
 * so fired alarms do show. InitNotification always runs last in setup. Scheduled alarms are
 * inspected through the Bundle stored in their PendingIntent. Shown notifications are looked up by
 * tag "Unity" and the notification id.
 */
package com.drasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.drasano.customadsandroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationHelperTest {
    private HostActivity game;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void initFromTheGame() {
        game = Robolectric.setupActivity(HostActivity.class);
        HostActivity.register(game);
        HostActivity.inFront(game, false);
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        LocalNotificationHelper.InitNotification(game, R.drawable.ic_notification, 0xFF00AA00);
    }

    private static Bundle scheduled(ScheduledAlarm alarm) {
        // Each alarm's intent carries its notification fields in one Bundle stored under
        // BROAD_NAME.
        return shadowOf(alarm.operation).getSavedIntent().getBundleExtra(LocalNotification.BROAD_NAME);
    }

    /**
     * Delays are relative to a clock read inside the call, so the tests bound the trigger time by
     * times read just before and just after.
     */
    private static void assertFiresBetween(long from, long to, ScheduledAlarm alarm) {
        assertTrue(alarm.triggerAtTime >= from && alarm.triggerAtTime <= to);
    }

    @Test
    public void initCreatesTheChannel() {
        assertEquals(HostActivity.class, LocalNotificationHelper.notificationClass);
        assertEquals(NotificationManager.IMPORTANCE_LOW, game.getSystemService(NotificationManager.class).getNotificationChannel("channel_1").getImportance());
    }

    @Test
    public void eachFormOfSendSchedulesTheAlarmItDescribes() {
        long now = System.currentTimeMillis();
        LocalNotificationHelper.SendLocalNotification(game, "{\"id\":1,\"fireDate\":2000000000,\"title\":\"T1\",\"text\":\"X1\"}");
        LocalNotificationHelper.SendLocalNotification(game, "{\"id\":2,\"secondsAfter\":60,\"title\":\"T2\",\"text\":\"X2\",\"iconBadgeNumber\":5}");
        LocalNotificationHelper.SendLocalNotification(game, 30, "T3", "X3", 3);
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // The shadow's order is not by id, so the alarms are sorted by the id in their Bundles
        // before indexing.
        Collections.sort(scheduled, (a, b) -> scheduled(a).getInt("id") - scheduled(b).getInt("id"));
        assertEquals(3, scheduled.size());
        // fireDate 2000000000 s is multiplied by 1000 into milliseconds, giving an exact trigger
        // time.
        assertEquals(2000000000000L, scheduled.get(0).triggerAtTime);
        assertFiresBetween(now + 60000, after + 60000, scheduled.get(1));
        // The JSON key iconBadgeNumber is stored in the Bundle as iconNumber.
        assertEquals(5, scheduled(scheduled.get(1)).getInt("iconNumber"));
        assertFiresBetween(now + 30000, after + 30000, scheduled.get(2));
        assertEquals(3, scheduled(scheduled.get(2)).getInt("iconNumber"));
        assertEquals("T3", scheduled(scheduled.get(2)).getString("title"));
        assertEquals(R.drawable.ic_notification, scheduled(scheduled.get(2)).getInt("icon"));
    }

    @Test
    public void firedAlarmShowsItsNotification() {
        // Without fireDate or secondsAfter the alarm is still scheduled, and it is fired directly
        // here.
        LocalNotificationHelper.SendLocalNotification(game, "{\"id\":4,\"title\":\"Energy\",\"text\":\"Full\",\"iconBadgeNumber\":2,\"userInfo\":{\"level\":7}}");
        HostActivity.fire(alarms.getNextScheduledAlarm());

        Notification notification = shown.getNotification("Unity", 4);
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, notification.number);
        assertEquals("7", notification.extras.getString("level"));
        // Tapping the notification opens the launcher activity that InitNotification found.
        assertEquals(HostActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntents()[0].getComponent().getClassName());
    }

    @Test
    public void cancelOneThenAll() {
        // A delay of 0 makes both alarms due at once; they are fired by hand below.
        LocalNotificationHelper.SendLocalNotification(game, 0, "A", "a", 1);
        LocalNotificationHelper.SendLocalNotification(game, 0, "B", "b", 2);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            HostActivity.fire(alarm);
        }
        assertEquals(2, shown.size());

        LocalNotificationHelper.CancelLocalNotification(game, 1);
        assertNull(shown.getNotification("Unity", 1));
        assertEquals(1, shown.size());
        // Cancelling one id removes its notification and its alarm but leaves the other id's alarm
        // in place.
        assertEquals(1, alarms.getScheduledAlarms().size());

        LocalNotificationHelper.CancelAllLocalNotification(game, 2);
        assertEquals(0, shown.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void incompleteJsonAndCallsBeforeInitScheduleNothing() {
        LocalNotificationHelper.SendLocalNotification(game, "{\"id\":5,\"text\":\"no title\"}");
        LocalNotificationHelper.SendLocalNotification(game, "{\"id\":6,\"title\":\"no text\"}");
        // Clearing notificationClass puts the helper back in its uninitialised state, and both
        // send forms are then refused.
        LocalNotificationHelper.notificationClass = null;
        LocalNotificationHelper.SendLocalNotification(game, "{\"id\":7,\"title\":\"T\",\"text\":\"X\"}");
        LocalNotificationHelper.SendLocalNotification(game, 0, "T", "X", 8);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void onlyAnAppInFrontShowsNothing() {
        // The game's task still exists behind another app, so its own task list shows it on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A task list that shows the game on top is not enough to suppress the notification; only
        // the process importance decides.
        task.topActivity = new ComponentName(game, HostActivity.class);
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        LocalNotificationHelper.SendLocalNotification(game, 0, "T", "X", 9);
        HostActivity.fire(alarms.getNextScheduledAlarm());
        assertEquals(1, shown.size());

        // Once the process is ranked in front, the alarm with id 10 fires but shows nothing, so
        // the count stays at 1.
        HostActivity.inFront(game, true);
        LocalNotificationHelper.SendLocalNotification(game, 0, "T", "X", 10);
        HostActivity.fire(alarms.getNextScheduledAlarm());
        assertEquals(1, shown.size());
    }
}
