/*
 * Receives the alarm broadcasts set by PushNotification: a PUSH_SERVICE_ACTION broadcast for this
 * package posts its stored content, and every other action reschedules the day's alarms.
 */
package com.rendario.galabasesdk.utils.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 用于接收广播事件
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(PushNotification.PUSH_SERVICE_ACTION.equals(intent.getAction())){
			String packageName=intent.getStringExtra(PushNotification.EXTRA_PACKAGE_NAME);
			// Broadcasts without a package name, or naming another package, are ignored.
			if (packageName==null||(context!=null&&!packageName.equals(context.getPackageName()))){
				return;
			}
			// A random id from 0 to 9,999,999 keeps successive notifications from replacing each
			// other.
			PushNotification.doNotification(context,(int)(Math.random()*10000000), intent.getStringExtra(PushNotification.EXTRA_PUSH_CONTENT));
		}else{
			PushNotification.setTodayPush(context,PushNotification.PUSH_SERVICE_ACTION);
		}
	}

}
