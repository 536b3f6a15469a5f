package com.drasano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Stands for the host app's activity (the Unity game's player activity), which the host app's own
 * manifest declares as its launcher; here Robolectric registers it.
 */
public class HostActivity extends Activity {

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
        Robolectric.buildService(LocalNotificationService.class, intent).create().startCommand(0, 1);
    }
}
