/*
 * Stands in for the host app's launcher activity and lets tests act as Android toward the SDK.
 * register adds the activity and a MAIN/LAUNCHER filter to the shadow package manager. fire
 * replays a scheduled alarm by starting LocalNotificationService with the intent the alarm
 * carries. inFront sets the process's importance, which decides whether a fired alarm shows its
 * notification.
 */
package com.drasano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

/**
 * Stands for the host app's activity (the Unity game's player activity), which the host app's own
 * manifest declares as its launcher; here Robolectric registers it.
 */
public class HostActivity extends Activity {

    /**
     * Call this before InitNotification; the SDK later takes the notification target from the
     * launcher entry registered here.
     */
    public static void register(Context context) {
        ComponentName component = new ComponentName(context, HostActivity.class);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);
    }

    /** Fires an alarm as Android would: starts the service with the alarm's intent. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The arguments are start flags 0 and start id 1. Each call builds a new service instance.
        Robolectric.buildService(LocalNotificationService.class, intent).create().startCommand(0, 1);
    }

    /** Ranks the app's process as Android does: in front, or behind other apps with only the alarm's service running. */
    public static void inFront(Context context, boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        // The list is replaced by this single process, so earlier calls leave nothing behind.
        // Importance FOREGROUND counts as in front; SERVICE counts as behind other apps.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }
}
