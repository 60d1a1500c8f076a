/*
 * Adds and deletes events in the system calendar through the calendar content provider, all under
 * one local calendar account named after the app's label, or "Sport Games" when the label cannot
 * be read. Adding an event first looks up that account's calendar and creates it if absent. It
 * then inserts the event and an alert reminder; if the reminder insert fails, the event is deleted
 * again, so a returned ID means both rows exist. Bulk deletion queries event IDs by the same
 * account name and removes each through the single-event delete.
 */
package com.rendario.galabasesdk.utils.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.TimeZone;

/**
 * 系统日历增删改相关工具类
 */

public class CalendarUtils {

    private static final String TAG = "CalendarUtils";
    /**
     * Returned as the event or calendar ID for every failure.
     */
    private static final int NO_ID = -1;
    /**
     * Account and calendar name used when the app label cannot be resolved.
     */
    private static final String DEFAULT_NAME = "Sport Games";

    /**
     * 日历添加事件
     * @param context Context
     * @param title 标题
     * @param description 描述
     * @param dateStart 事件开始时间
     * @param dateEnd   事件结束时间
     * @param alarmMinutes 提醒提前多少分钟
     * @return 事件id，-1表示事件添加失败
     */
    public static long addCalendarEvent(
            Context context,
            String title,
            String description,
            long dateStart,
            long dateEnd,
            int alarmMinutes
    ) {
        if (context==null){
            return NO_ID;
        }
        // The same name is used to find or create the calendar here and to select events in
        // deleteCalendarEventsBeforeTime. Changing how it is built would leave earlier events
        // outside bulk deletion.
        String accountName = getAccountName(context);
        long id = checkAndAddCalendarAccount(context, accountName);
        // Negative only when no calendar matched the name and creating one also failed.
        if (id < 0) {
            return NO_ID;
        } else {
            long calendarId = id;
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            // Start and end are epoch milliseconds, as the provider's DTSTART and DTEND columns
            // expect.
            event.put(CalendarContract.Events.DTSTART, dateStart);
            event.put(CalendarContract.Events.DTEND, dateEnd);
            // Marks the event as having reminders; the reminder row itself is inserted below.
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            //时区此处应选当前时区（即获取的系统默认时区，否则会出现日历上时间与实际时间不同的情况）
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            Uri newEvent = context.getContentResolver()
                    .insert(CalendarContract.Events.CONTENT_URI, event);
            if (newEvent == null) {
                return NO_ID;
            } else {
                // The new row's ID is the last path segment of the returned URI.
                long eventId = ContentUris.parseId(newEvent);
                GalaLogManager.i(TAG, "addCalendarEvent, eventId: " + eventId);

                ContentValues values = new ContentValues();
                // Links the reminder to the event. MINUTES is how long before DTSTART it fires, so
                // 15 with a 10:00 start alerts at 9:45.
                values.put(CalendarContract.Reminders.EVENT_ID, eventId);
                values.put(CalendarContract.Reminders.MINUTES, alarmMinutes);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                Uri uri = context.getContentResolver()
                        .insert(CalendarContract.Reminders.CONTENT_URI, values);
                if (uri == null) { //添加闹钟提醒失败直接删除该日程
                    GalaLogManager.i(TAG, "日历事件添加成功，但是日历事件提醒设置失败");
                    // The delete result is ignored; NO_ID is returned either way.
                    deleteCalendarEventById(context,eventId);
                    return NO_ID;
                }else{
                    GalaLogManager.i(TAG, "日历事件添加成功，日历事件提醒设置成功");
                    return eventId;
                }
            }
        }
    }

    /**
     * 删除事件
     * @param context Context
     * @param eventId 事件id
     * @return 是否删除成功
     */
    public static boolean deleteCalendarEventById(Context context, long eventId){
        if (context==null){
            return false;
        }
        Uri deleteUri = null;
        // Appending the ID to the Events URI targets only that row, so no selection is passed.
        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        int rows = context.getContentResolver().delete(deleteUri, null, null);
        GalaLogManager.i(TAG,"删除日历事件，eventId："+eventId+"，删除结果："+rows);
        // False when no row matched, for example an ID that was already deleted.
        return rows >0;
    }

    /**
     * 删除某个时间点前的日历事件
     * @param context context
     * @param time 时间点
     * @return 是否全部删除成功
     */
    public static boolean deleteCalendarEventsBeforeTime(Context context, long time){
        if (context==null){
            return false;
        }
        Cursor eventCursor =null;
        boolean isAllDeleteSucceed = true;
        if(time<=0){ //时间无效的话就删除全部
            // Matches every event whose account name is this app's, regardless of date.
            eventCursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID}, CalendarContract.Events.ACCOUNT_NAME + " = ?", new String[]{getAccountName(context)}, null);
        }else{
            // Only events starting strictly before time, compared as epoch milliseconds; time 1000
            // keeps an event starting at 1000.
            eventCursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID}, CalendarContract.Events.ACCOUNT_NAME + " = ? and "+CalendarContract.Events.DTSTART +" < ?", new String[]{getAccountName(context),String.valueOf(time)}, null);
        }
        if (eventCursor != null) {
            while (eventCursor.moveToNext()) {
                int index = eventCursor.getColumnIndex(CalendarContract.Events._ID);
                if (index >= 0) {
                    boolean deleteResult = deleteCalendarEventById(context, eventCursor.getInt(index));
                    // After the first failed delete the flag stays false, but the remaining events
                    // are still deleted.
                    if (isAllDeleteSucceed){
                        isAllDeleteSucceed = deleteResult;
                    }
                }
            }
            eventCursor.close();
        }
        // Also true when nothing matched or the query returned null.
        return isAllDeleteSucceed;
    }


    /**
     * 检查是否已经添加了日历账户，如果没有添加先添加一个日历账户
     * @param context
     * @param accountName
     * @return 日历账户id，失败返回-1
     */
    private static long checkAndAddCalendarAccount(Context context, String accountName) {
        int oldId = checkCalendarAccount(context, accountName);
        if (oldId == NO_ID) {
            return addCalendarAccount(context, accountName);
        } else {
            return oldId;
        }
    }

    /**
     * 查询指定名称的日历账户
     * @param context
     * @param accountName
     * @return 日历账户id，不存在返回-1
     */
    private static int checkCalendarAccount(Context context,String accountName) {
        // If several calendars share the account name, only the first row returned is used.
        Cursor cursor = context.getContentResolver()
                .query(CalendarContract.Calendars.CONTENT_URI, null, "account_name=?", new String[]{accountName},null);
        int id = NO_ID;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(CalendarContract.Calendars._ID);
                if (index >= 0) {
                    id = cursor.getInt(index);
                }
            }
            cursor.close();
        }
        return id;
    }

    /**
     * 添加日历账户，账户创建成功则返回账户id，否则返回-1
     */
    private static long addCalendarAccount(Context context, String accountName) {
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, accountName);

        value.put(
                CalendarContract.Calendars.ACCOUNT_NAME,
                accountName);
        value.put(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL);
        //日历显示名称
        value.put(
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                accountName);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        //日历颜色
        value.put(
                CalendarContract.Calendars.CALENDAR_COLOR,
                Color.BLUE);
        value.put(
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(
                CalendarContract.Calendars.SYNC_EVENTS, 1);
        //时区
        value.put(
                CalendarContract.Calendars.CALENDAR_TIME_ZONE,
                timeZone.getID());
        //账户持有者
        value.put(
                CalendarContract.Calendars.OWNER_ACCOUNT,
                accountName);
        value.put(
                CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        // The calendar provider accepts calendar inserts only from a sync adapter, so the URI
        // marks the caller as one and names the local account it writes for.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(
                        CalendarContract.CALLER_IS_SYNCADAPTER,
                        "true")
                .appendQueryParameter(
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        accountName)
                .appendQueryParameter(
                        CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri result = null;
        result = context.getContentResolver()
                .insert(calendarUri, value);
        // The new calendar's row ID is parsed from the result URI.
        return result == null ? NO_ID : ContentUris.parseId(result);
    }

    private static String getAccountName(Context context) {
        try {
            if (context != null) {
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                if (applicationInfo != null) {
                    // labelRes is 0 when the label is a plain string rather than a resource.
                    // getString then throws, and the catch below falls back to DEFAULT_NAME.
                    return context.getString(applicationInfo.labelRes);
                }
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }

        return DEFAULT_NAME;
    }

}
