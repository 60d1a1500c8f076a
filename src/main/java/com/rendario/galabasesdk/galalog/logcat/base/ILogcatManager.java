/*
 * Contract for setting up log-file capture, checking a whitelist and starting capture.
 */
package com.rendario.galabasesdk.galalog.logcat.base;

import android.content.Context;

/**
 * 日志文件管理：初始化、检查白名单、开始写日志文件
 */
public interface ILogcatManager {
    void init(Context context);

    void start();

    void checkWhiteList(Context context);
}
