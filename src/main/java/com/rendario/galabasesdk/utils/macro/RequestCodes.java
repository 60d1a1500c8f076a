/*
 * Groups fixed integer codes into two nested holders, one for permission requests numbered 10001
 * to 10004 and one for activity launches at 20001; no code appears in both.
 */
package com.rendario.galabasesdk.utils.macro;

public class RequestCodes {

    public static class Permissions {
        public static final int ADD_CALENDAR_EVENT = 10001; // 申请权限 - 添加日历事件
        public static final int DELETE_CALENDAR_EVENT = 10002; // 申请权限 - 删除日历事件
        public static final int CLEAR_CALENDAR_EVENTS = 10003; // 申请权限 - 清空日历事件
        public static final int RECORD_AUDIO = 10004; // 申请权限 - 录制音频
    }

    public static class Activities {
        public static final int LOGIN_BY_LINE = 20001; // Line登陆
    }
}
