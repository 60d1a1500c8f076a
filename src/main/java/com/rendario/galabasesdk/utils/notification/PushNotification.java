/*
 * Schedules local notifications from a JSON object kept in default shared preferences under
 * PUSH_DATA, whose keys are epoch-millisecond trigger times and whose values are message strings,
 * and posts those messages to the status bar. setTodayPush first cancels earlier alarms through
 * deleteAlarm, then sets one AlarmManager broadcast per future entry with consecutive request
 * codes, and stores how many it set under PUSH_ALARM_COUNT so deleteAlarm can find them again. It
 * then arms a daily reset alarm, whose broadcast makes PushReceiver run setTodayPush again. The
 * other alarms make PushReceiver call doNotification, which splits the message into title, content
 * and an optional URI and builds the notification.
 */
package com.rendario.galabasesdk.utils.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.rendario.galabasesdk.utils.R;
import com.rendario.galabasesdk.utils.dataProcessing.StringUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 调用本机推送的工具类
 */
public class PushNotification{
    
    /**
     * Request codes for the per-time alarms start here and rise by one per scheduled entry.
     * deleteAlarm cancels at least the 30 codes from this value, and as many as were last scheduled.
     */
    public static final int ALARM_ID_START=99999999 ;
    /**
     * Request code of the daily reset alarm in resetPush; because it is fixed, each new reset
     * PendingIntent replaces the previous one instead of adding another.
     */
    public static final int ALARM_REPEAT_CODE=999999998 ;
    public static final String EXTRA_PUSH_CODE="push_code";
    public static final String EXTRA_PUSH_CONTENT="push_content";
    public static final String EXTRA_PACKAGE_NAME="package_name";
    
	public static final String PUSH_DATA = "com.rendario.galabasesdk.utils.notification.pushData";
	public static final String PUSH_SERVICE_ACTION = "com.rendario.galabasesdk.utils.notification.pushservice";
	public static final String PUSH_SERVICE_ACTION_RESET = "com.rendario.galabasesdk.utils.notification.pushservice_reset";
	private static final String PUSH_ALARM_COUNT = "com.rendario.galabasesdk.utils.notification.pushAlarmCount";
	
    /**
     * 设置一天中的推送
     * @param context
     */
    public static void setTodayPush(Context context,String action){
    	//删除之前的推送
    	deleteAlarm(context,action);
    	// The old alarms are already cancelled at this point, so an empty or absent PUSH_DATA
    	// leaves nothing scheduled and returns without arming the reset alarm.
    	String pushData=PreferenceManager.getDefaultSharedPreferences(context).getString(PUSH_DATA, "");
		if(pushData.equals("")){
			return;
		}
		try{
			// nowTime is captured before the loop because the same Calendar is then reused as
			// scratch space for each entry's trigger time.
			Calendar now=Calendar.getInstance(TimeZone.getDefault());
			Long nowTime=now.getTimeInMillis();
			GalaLogManager.LogI("notification:now time:"+ nowTime);
			JSONObject jsonObject=new JSONObject(pushData);
			Iterator<String> keys=jsonObject.keys();
			int position=0;
			// Request codes follow the JSON key iteration order, not time order.
			while (keys.hasNext()) {
				String pushTime=String.valueOf(keys.next());
				String content=jsonObject.getString(pushTime);
				if(!"".equals(pushTime)&&!"".equals(content)){
					// A key that is not a number throws NumberFormatException, caught below, which
					// abandons the remaining entries and skips resetPush.
					now.setTimeInMillis(Long.parseLong(pushTime));
					GalaLogManager.LogI("notification:push time:"+ now.getTimeInMillis());
					// Past times are skipped and a time equal to now is kept; with nowTime 1000
					// and keys 500 and 1500, only 1500 is scheduled, as ALARM_ID_START.
					if(now.getTimeInMillis()>=nowTime){
						setAlarmTime(context,action, now.getTimeInMillis(), content, ALARM_ID_START + position);
						position++;
						// Written only when an entry is scheduled, so if every entry is in the
						// past the count from the previous run stays stored.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PUSH_ALARM_COUNT, position).apply();
					}
				}
			}
			// 每天6点重新设定一次
			resetPush(context);
		} catch (Exception e) {
			GalaLogManager.e(e);
		}
    }
    public static void resetPush(Context context){
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intentRepeat = new Intent(PUSH_SERVICE_ACTION_RESET);
		intentRepeat.setComponent(new ComponentName(context.getPackageName(), "com.rendario.galabasesdk.utils.notification.PushReceiver"));
		// Uses the same component-targeted pattern as setAlarmTime, but with the reset action and
		// the fixed ALARM_REPEAT_CODE.
		PendingIntent pendingRepeat= PendingIntent.getBroadcast(context,ALARM_REPEAT_CODE, intentRepeat,IntentUtil.appendImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
		
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		// Tomorrow at 06:00 local time; the lenient Calendar rolls the last day of a month into
		// the next month. Called at 22:15 on the 3rd, the first trigger is 06:00 on the 4th, then
		// every INTERVAL_DAY.
		c.set(Calendar.DAY_OF_MONTH,c.get(Calendar.DAY_OF_MONTH) + 1);
		c.set(Calendar.HOUR_OF_DAY,6);
		c.set(Calendar.MINUTE,0);
		// Cancelling first ensures only one repeating reset alarm exists.
		manager.cancel(pendingRepeat);
		manager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingRepeat);
	}
    /**
     * 设置一个定时的推送任务
     * @param context
     * @param millisecond    absolute trigger time, millisecond
     * @param content
     * @param requestCode
     */
    public static void setAlarmTime(Context context,String action, long millisecond, String content,int requestCode) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The action and component here must match those used in deleteAlarm, because
        // PendingIntent matching compares action, component and request code but ignores extras.
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context.getPackageName(), "com.rendario.galabasesdk.utils.notification.PushReceiver"));
        intent.putExtra(EXTRA_PUSH_CONTENT, content);
        intent.putExtra(EXTRA_PUSH_CODE, requestCode);
        intent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code so the new
        // extras are delivered.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent,IntentUtil.appendImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        GalaLogManager.LogI("推送时间-》"+ format.format(new Date(millisecond)));
        // From Android S on, the inexact set is used, so the system may deliver the alarm later
        // than the given time; older versions fire exactly, even in idle mode.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            am.set(AlarmManager.RTC_WAKEUP, millisecond, pi);
        }else{
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millisecond, pi);
        }
    }

    /**
     * 删除本地推送信息
     * @param context
     **/
    public static void deleteAlarm(Context context, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context.getPackageName(), "com.rendario.galabasesdk.utils.notification.PushReceiver"));
        // At least 30 codes are cancelled even if fewer were stored: a stored 45 cancels
        // ALARM_ID_START to ALARM_ID_START+44, a stored 3 still cancels 30.
        int count=Math.max(30, PreferenceManager.getDefaultSharedPreferences(context).getInt(PUSH_ALARM_COUNT, 0));
        for(int i=ALARM_ID_START;i<ALARM_ID_START+count;i++){
            // Building a PendingIntent equal to the scheduled one lets am.cancel find and remove
            // that alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, i, intent,IntentUtil.appendImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
            am.cancel(pi);//删除
        }
    }

    /**
     * 调用本地系统通知栏，替代原有的推入通知栏
     *
     * @param context
     * @param notificationId
     * @param pushMessage
     */
    public static void doNotification(Context context, int notificationId, String pushMessage) {
        // A progress of -1 means no progress bar, a high-importance channel and the default sound.
        doNotificationWithProgress(context, notificationId, pushMessage, -1);
    }
    public static void doNotificationWithProgress(Context context, int notificationId, String pushMessage, int progress) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String content = pushMessage;
        String title = "";
        String uri="";
        // The message format is "title{#}content{#}uri". For example, "Hi{#}Kick-off" gives title
        // "Hi" and content "Kick-off"; "Hi{#}" gives an empty content.
        if (pushMessage.contains("{#}")) {
            String arr[] = pushMessage.split("\\{#\\}", -1);
            title = arr[0];
            content = arr[1];
            if(arr.length>2){
				uri=arr[2];
			}
        }
        String strTickerText;
        // The ticker is the first 20 characters of content; a 25-character content gives its first
        // 20.
        if (content.length() >= 20) {
            strTickerText = content.substring(0, 20);
        } else {
            strTickerText = content;
        }
		Intent intent;
        // Without a URI the app's launch intent is used, and if the app has none no notification
        // is posted; with a URI the VIEW intent is limited to this package.
        if (TextUtils.isEmpty(uri)) {
               intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
               if(intent==null){
                   return;
               }
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			intent.setPackage(context.getPackageName());
		}
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isNotification", true);
        // notificationId doubles as the request code, so notifications with different ids keep
        // separate PendingIntents while a reused id replaces the earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,IntentUtil.appendImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        Notification notification=null;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // One channel is used per app, its id being the package name; creating it again
                // does not change the importance it was first given, so the first call's progress
                // mode decides it.
                String channelId = context.getPackageName();
                CharSequence channelName = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()) + "";
                NotificationChannel channel;
                if (progress >= 0) {
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setSound(null, null);
                } else {
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                }
                manager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(context, channelId)
                        .setTicker(strTickerText)
                        .setContentTitle(StringUtil.checkIsEmpty(title) ? context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()) + "" : title)
                        .setContentText(content)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(getSmallIcon(context))
                        .setColor(getColorInt(context))
                        .setLargeIcon(getAppIcon(context.getPackageManager(), context.getPackageName()));
                // progress is passed as a value out of 100 without clamping.
                if (progress >= 0) {
                    builder.setProgress(100, progress, false);
                }
                notification = builder.build();
            }else{
                // Before Android O the builder takes no channel, and the large icon comes straight
                // from the application icon drawable as a bitmap.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setTicker(strTickerText)
                        .setContentTitle(StringUtil.checkIsEmpty(title) ? context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()) + "" : title)
                        .setContentText(content)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(getSmallIcon(context))
                        .setColor(getColorInt(context))
                        .setLargeIcon(((BitmapDrawable) context.getApplicationInfo().loadIcon(context.getPackageManager())).getBitmap());
                if (progress >= 0) {
                    builder.setProgress(100, progress, false);
                }
                notification = builder.build();
            }
        }catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(e);
        }
        if (notification != null) {
            // Sound is added only for plain messages; lights and vibration always, and auto-cancel
            // removes the notification when tapped.
            if (progress < 0) {
                notification.defaults |= Notification.DEFAULT_SOUND;// 系统默认声音
            }
            notification.defaults |= Notification.DEFAULT_LIGHTS;// 系统默认灯光
            notification.defaults |= Notification.DEFAULT_VIBRATE;// 系统默认振动
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            manager.notify(notificationId, notification);
        }
    }
    /**
     * Uses a drawable named gala_notify_icon from the app's own resources if present, since
     * getIdentifier returns 0 when it is missing, and otherwise the app icon.
     */
    private static int getSmallIcon(Context context){
        ApplicationInfo applicationInfo=context.getApplicationInfo();
        int drawableInt=context.getResources().getIdentifier("gala_notify_icon","drawable",applicationInfo.packageName);
        if(drawableInt==0){
            drawableInt=context.getApplicationInfo().icon;
        }
        return drawableInt;
    }
    /**
     * Uses a color named colorDark from the app's resources if present, otherwise this library's
     * colorTransparent.
     */
    private static int getColorInt(Context context) {
        ApplicationInfo applicationInfo=context.getApplicationInfo();
        int colorDofrk=context.getResources().getIdentifier("colorDark", "color", applicationInfo.packageName);
        if(colorDofrk==0){
            colorDofrk= context.getResources().getColor(R.color.colorTransparent);
        }else{
            colorDofrk= context.getResources().getColor(colorDofrk);
        }
        return colorDofrk;
    }

    /**
     * 将之前的推送取消
     *
     * @param context
     * @param notificationId
     */
    public static void cancelNotification(Context context, int notificationId) {
        // Removes the notification posted under the same id given to doNotificationWithProgress.
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
    
    /**
     * 获取应用图标
     * @param pManager
     * @param packageName String 包名
     * @return Bitmap 图标
     */
    public static Bitmap getAppIcon(PackageManager pManager, String packageName) {
        // A BitmapDrawable icon is returned as is; an adaptive icon is flattened by drawing its
        // background and then its foreground into an ARGB_8888 bitmap of its intrinsic size; any
        // other drawable type or an unknown package gives null.
        try {
            Drawable drawable= pManager.getApplicationIcon(packageName);
            if(drawable instanceof BitmapDrawable){
                return ((BitmapDrawable) drawable).getBitmap();
            }else if (drawable instanceof AdaptiveIconDrawable) {
                Drawable[] layers = new Drawable[2];
                layers[0] = ((AdaptiveIconDrawable)drawable).getBackground();
                layers[1] = ((AdaptiveIconDrawable)drawable).getForeground();
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(),layerDrawable.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                layerDrawable.draw(canvas);
                return bitmap;
            }
        } catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(e);
        }
        return null;
    }
}
