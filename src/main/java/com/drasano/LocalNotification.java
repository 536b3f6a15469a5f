/*
 * Holds the data for one local notification and either posts it at once or schedules it through
 * AlarmManager. For scheduling, sendAsAlarm packs the fields into a Bundle and aims a service
 * PendingIntent at LocalNotificationService, which rebuilds the object with the Bundle constructor
 * and calls send. send, sendAsAlarm and Cancel must build the same action, request code and
 * notification tag for an id, or a cancel will not find what was scheduled. InitChannel has to run
 * before send on API 26+, because send uses ChannelId there.
 */
package com.drasano;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Calendar;

/**
	本地通知类
 */
public class LocalNotification {

	/**
	 * Serves both as the extra key for the packed Bundle and as the prefix of the alarm action, so
	 * id 5 gives the action "LocalNotification5".
	 */
	public static final String BROAD_NAME = "LocalNotification";
    /**
     * Shared by InitChannel, which creates the channel, and send, which posts into it on API 26+.
     */
    private static String ChannelId = "channel_1";
    
	/**
	 * 消息ID
	 */
	public int id = 0;
	
	/**
	 * 消息图标
	 */
	public int icon = 0;
	
    /**
     * 消息图标toolbar的颜色
     */
    public int color = 0;
    
    /**
    * 桌面Icon上的数字
    */
    public int iconNumber = 0;
	
	/**
	 * 推送时间
	 */
	public long when = 0;
	
    /**
     * 重复通知的间隔
     */
    public long repeatInterval = 0;
	
	/**
	 * 标题
	 */
	public String title = null;
	
	/**
	 * 消息内容
	 */
	public String text = null;
	
	/**
	 * 状态栏提示文字
	 */
	public String ticker = null;
	
    /**
    * 设置声音
    * sound可为空，空值时为默认声音
    */
    public Uri sound = null;

	/**
	 * 传递数据
	 */
	public Bundle extra = null;
	
    /**
     * constructor.
     */
    public LocalNotification() {
        // Empty strings rather than null, so a default instance has no null text fields.
        this.title = "";
        this.text = "";
        this.ticker = "";
    }
	
	/**
	 * 从Bundle数据创建消息实例
	 */
	public LocalNotification(Bundle bundle) {
		// Missing keys leave the numeric fields at 0, and sound stays null when no "sound" string
		// was stored.
		fromBundle(bundle);
	}
	
	/**
	 * Set when to a number of seconds after now
	 * @param seconds 秒数 (从现在再加上这些秒就是when)
	 */
	public void setSecondsAfter( int seconds )
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( System.currentTimeMillis() );  // get current time
		// Zero or a negative value leaves when at the current time, while 60 gives now plus 60000
		// ms.
		if ( seconds > 0 )
			calendar.add( Calendar.SECOND, seconds);  // add seconds
		
		when = calendar.getTimeInMillis();
	}
	
	/**
	 * 转换为Bundle
	 * @return 消息的Bundle
	 */
	public Bundle toBundle() {
		Bundle b = new Bundle();
		
		b.putInt("id", id );
		b.putInt("icon", icon );
        b.putInt("color", color);
		b.putInt("iconNumber", iconNumber);
		b.putLong("when", when );
		b.putLong("repeatInterval", repeatInterval);
		
		b.putString("title", title );
		b.putString("ticker", ticker );
		b.putString("text", text );
		// Sound travels as its string form, and fromBundle parses it back only when present.
		if(sound != null )
			b.putString("sound", sound.toString() );
        // extra may be null here, and fromBundle then reads null back.
        b.putBundle("extra", extra);
		
		return b;
	}


	/**
	 * 从Bundle数据初始化
	 * @param bundle
	 */
	public void fromBundle(Bundle bundle) {
		// getInt and getLong give 0 for absent keys.
		id = bundle.getInt("id");
		icon = bundle.getInt("icon");
        color = bundle.getInt("color");
		iconNumber = bundle.getInt("iconNumber");
		when = bundle.getLong("when");
		repeatInterval = bundle.getLong("repeatInterval");
		
		title = bundle.getString("title");
		ticker = bundle.getString("ticker");
		text = bundle.getString("text");
		if(bundle.getString("sound") != null )
			sound = Uri.parse( bundle.getString("sound") );
        extra = bundle.getBundle("extra");
	}
	/**
	 * Also used as the notification tag, so notify and cancel must both pass it for the same id to
	 * match.
	 */
	private static final String TAG = "Unity";
	/**
	 * 发送消息
	 * @param activityClass 显示通知的Activity
	 */
	public void send(Context context, Class activityClass) {
		Log.e(TAG, "LocalNotification.Send:" + this.toString());
		Intent intent = new Intent(context, activityClass );
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(activityClass);
		stackBuilder.addNextIntent(intent);
		// Request code 0 is the same for every notification, so all of them resolve to one shared
		// content PendingIntent.
		PendingIntent notifyIntent = stackBuilder.getPendingIntent(
				0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder;
		// The channel-less builder is only used below API 26, where channels do not exist.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			builder = new NotificationCompat.Builder(context, ChannelId );
		else
			builder = new NotificationCompat.Builder(context);

		builder.setSmallIcon(this.icon);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(notifyIntent);
		builder.setTicker( ticker );
		builder.setNumber(iconNumber);
		// A when of 0 or less shows the current time instead.
		builder.setWhen( (when > 0 ) ? when : System.currentTimeMillis() );
		builder.setOnlyAlertOnce(true);
		// A color of 0 means "not set", so no tint or colorizing is applied.
		if( color != 0 )
		{
		    builder.setColor(color);
		    builder.setColorized(true);
        }


		// Without a custom sound the system defaults for sound, vibration and lights are used.
		// With a custom sound only that sound is set.
		if( this.sound == null )
			builder.setDefaults(Notification.DEFAULT_ALL);
		else
			builder.setSound(this.sound);

        if( this.extra != null)
            builder.setExtras(extra);


		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same tag and id replaces the shown notification.
		notificationManager.notify(TAG, this.id, builder.build() );
	}
	
	/**
	 * 发送一条消息
	 */
	public void sendAsAlarm(Context context, Class activityClass) {
		Bundle b = this.toBundle();
		Intent intent = new Intent(BROAD_NAME + this.id);
		intent.setClass(context, LocalNotificationService.class );
		intent.putExtra(BROAD_NAME, b);
		// A Class cannot go into an Intent extra, so the name is sent and the service resolves it
		// with Class.forName.
		intent.putExtra("notifacationClass", activityClass.getName() );

		// Using the id both as request code and in the action gives one pending alarm per id.
		// FLAG_UPDATE_CURRENT overwrites the extras of an existing alarm with the same id.
		PendingIntent sender = PendingIntent.getService(context, this.id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads when as wall-clock milliseconds. A repeatInterval of 0 or less
		// schedules one firing, while a positive value repeats every repeatInterval ms from when.
		if( repeatInterval <= 0 )
			am.set(AlarmManager.RTC_WAKEUP, when, sender);
		else
			am.setRepeating(AlarmManager.RTC_WAKEUP, when, repeatInterval, sender);
	}

	/**
	 * 取消ID为id的消息
	 * @param context
	 * @param id
	 */
	public static void Cancel(Context context, int id )
	{
	    // Only a positive id removes a shown notification, but the alarm lookup below runs for any
	    // id.
	    if( id > 0 ) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(TAG, id);
        }
		
		Intent intent = new Intent(BROAD_NAME + id );
		intent.setClass(context, LocalNotificationService.class );
		// FLAG_NO_CREATE returns null when no matching alarm intent exists, so nothing is created
		// just to be cancelled.
		PendingIntent sender = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_NO_CREATE);
		if( sender != null ) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
		}
	}
	
	/**
	 * 取消所有消息
	 * @param context
	 */
	public static void CancelAll(Context context, int idCount )
	{
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every shown notification of the app, while pending alarms are cancelled only for
		// ids 1 to idCount. An idCount of 0 cancels none.
		notificationManager.cancelAll();
		
		for( int i=1; i<=idCount; ++i )
			LocalNotification.Cancel( context, i );
	}

	public static void InitChannel(Context context)
	{

	    // The channel is created only on API 26+, with low importance.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel = new NotificationChannel(ChannelId, "LocalNotification", NotificationManager.IMPORTANCE_LOW );
            channel.setDescription("LocalNotification Channel");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
