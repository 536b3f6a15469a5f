/*
 * Static entry points that turn notification requests into scheduled alarms. InitNotification must
 * be called first: it stores the target activity class and the default icon and color, and both
 * SendLocalNotification overloads return without doing anything while notificationClass is null.
 * The JSON overload parses fields into a LocalNotification, and the parameter overload sets them
 * directly; both then call sendAsAlarm. The cancel methods only delegate to LocalNotification.
 */
package com.drasano;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LocalNotification Call Helper
 */
public class LocalNotificationHelper {
    private static final String TAG = "Unity";
	public static Class notificationClass = null;
	public static int notificationIcon = 0;
    public static int notificationColor = 0;

    public static void InitNotification( Context context, int iconId, int notificationColor )
    {
        // The class of the passed context becomes the activity opened from the notification, so
        // the context should be that activity.
        LocalNotificationHelper.notificationClass = context.getClass();
        LocalNotificationHelper.notificationIcon = iconId;
        LocalNotificationHelper.notificationColor = notificationColor;
        LocalNotification.InitChannel( context );
    }
    
	public static void SendLocalNotification( Context context, String jsonData )
	{
		if( notificationClass == null ) return;
		if( jsonData == null || jsonData.isEmpty() == true ) return;

		// 生成消息
		LocalNotification localNotification = new LocalNotification();

		try
		{
			JSONObject json = new JSONObject(jsonData);
			// optInt gives 0 when "id" is absent.
			localNotification.id = json.optInt("id");
            JSONObject userinfo = json.optJSONObject("userInfo");
            if( userinfo != null )
            {
                // Each userInfo entry is copied into extra as a string under its own key.
                localNotification.extra = new Bundle();
                Iterator<String> it = userinfo.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    localNotification.extra.putString(key, userinfo.getString(key));
                }
            }
			// fireDate is in seconds, so 100 becomes 100000 ms. A missing or 0 value falls back to
			// secondsAfter counted from now.
			localNotification.when = json.optLong("fireDate") * 1000;	// fireDate为unix时间，转换为毫秒
			if( localNotification.when == 0 )
				localNotification.setSecondsAfter(json.optInt("secondsAfter"));	// if there is the fireDate, no need to calc secondsAfter
			Log.v(TAG, "local notify when = " + localNotification.when + " , secondsAfter = " + json.optInt("secondsAfter") + " , jsondata = " + jsonData );

            // Absent keys keep the defaults: a badge of 0, and the icon and color stored by
            // InitNotification.
            localNotification.iconNumber = json.optInt("iconBadgeNumber", localNotification.iconNumber);
			localNotification.icon = json.optInt("icon", notificationIcon);
            localNotification.color = json.optInt("color", notificationColor);
			// getString throws when "title" or "text" is missing, and the catch below then drops
			// the notification.
			localNotification.title = json.getString("title");
			localNotification.text = json.getString("text");
            
            if(json.has("sound")) localNotification.sound = Uri.parse(json.getString("sound"));

		}
		catch ( JSONException e )
		{
			e.printStackTrace();
			return ;
		}

		localNotification.sendAsAlarm(context, notificationClass);
	}

	/**
	 * 发送一个本地推送
	 * @param notFireDelay 延迟推送时间（秒）
	 * @param title 标题
	 * @param text 文本
	 * @param id 推送ID( ID为存储ID，相同ID会覆盖之前的推送信息, 请确保为正数 )
	 */
	public static void SendLocalNotification( Context context, int notFireDelay, String title, String text, int id )
	{
		if( notificationClass == null )
			return;

		LocalNotification localNotification = new LocalNotification();
		localNotification.id = id;
		// The badge number is set to the id itself.
		localNotification.iconNumber = id;
		localNotification.icon = notificationIcon;
		localNotification.title = title;
		localNotification.text = text;
        localNotification.color = notificationColor;
		localNotification.setSecondsAfter( notFireDelay );

		localNotification.sendAsAlarm(context, notificationClass);
	}

	/**
	 * 取消特定ID的本地推送
	 * @param id 推送ID( 请确保为正数 )
	 */
	public static void CancelLocalNotification(Context context, int id )
	{
		LocalNotification.Cancel(context, id);
	}

	/**
	 * 取消所有本地推送
	 */
	public static void CancelAllLocalNotification( Context context, int idCount )
	{
		LocalNotification.CancelAll(context, idCount);
	}
}
