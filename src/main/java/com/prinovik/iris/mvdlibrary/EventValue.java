/*
 * Integer event values: two negative error codes, three user states numbered 1 to 3, and 0x100 as
 * the base for system events.
 */
package com.prinovik.iris.mvdlibrary;

/**
 * 传给 native eventHandler 的事件值：负数为错误，IRIS_SYS_CTRL_BASE 以下为用户状态，以上为系统事件
 */
public class EventValue {
    public static final int ERROR_NO_INIT = -1;
    public static final int ERROR_PARAM = -2;

    public static final int IRIS_USER_STATE_FRC = 1;
    public static final int IRIS_USER_STATE_FRC_ON = 2;
    public static final int IRIS_USER_STATE_FRC_OFF = 3;

    public static final int IRIS_SYS_CTRL_BASE = 0x100;
}
