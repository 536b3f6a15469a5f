package com.drasano;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * 本地通知Service服务
 */
public class LocalNotificationService extends Service {
	public static final String TAG = "LNotificationService";
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	/**
	 * Returns true only when this app's own process is in the foreground, i.e. one of its activities
	 * is on top. getRunningTasks now lists only the caller's own tasks, so it can't tell this.
	 */
	boolean IsOnTop(){
	    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
	    ActivityManager.getMyMemoryState(process);
	    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i(TAG, "onStartCommand() action=" + intent.getAction() +" class=" + intent.getStringExtra("notifacationClass" ) );
    	// While the app is in front, the alarm is consumed without showing anything.
    	if( !IsOnTop() ) {
	    	try {
	    		String classText = intent.getStringExtra("notifacationClass" );
	    		// An unknown class name is logged and no notification is shown.
	    		Class activityClass = Class.forName( classText );
	    		
	    		Bundle b = intent.getBundleExtra( LocalNotification.BROAD_NAME );
	    		LocalNotification msg = new LocalNotification(b);
	    		msg.send( this, activityClass);			
	    	} catch (ClassNotFoundException e) {
	    		Log.i(TAG, "onStartCommand()" + e.getMessage() );
	    	}
    	}
    	
    	this.stopSelf();
    	// A killed service is not restarted.
    	return START_NOT_STICKY;
    }	
}
