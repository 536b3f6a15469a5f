package com.drasano;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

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
	 * Returns true only when the top task's top activity belongs to this package. An empty list
	 * counts as not on top.
	 */
	boolean IsOnTop(){
	    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        if (!topActivity.getPackageName().equals(this.getPackageName())) {
	            // 本应用不在最前面
	            return false;
	        }
	        else return true;
	    }
	    else
	    	return false;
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
