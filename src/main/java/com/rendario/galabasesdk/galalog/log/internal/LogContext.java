/*
 * Holds what the log system needs after init. It wraps the given Context and carries the config,
 * database access, device id, system version, upload service and a shutdown flag.
 */
package com.rendario.galabasesdk.galalog.log.internal;

import android.content.Context;
import android.content.ContextWrapper;

import com.rendario.galabasesdk.galalog.log.db.LogDataManager;
import com.rendario.galabasesdk.galalog.log.db.LogDataOperator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 日志系统初始化后的运行环境：应用 Context、配置、数据库与上传服务
 */
public class LogContext extends ContextWrapper {

    public final LogConfig logConfig;
    public final LogDataOperator logDataOperator;
    public final String androidId;
    public final String systemVersion;
    /**
     * Not final, so it can be assigned after construction; volatile makes the assigned value
     * visible to other threads.
     */
    public volatile UploadLogService uploadLogService;
    /**
     * 数据库写入失败后置为 true，此后不再写入数据库
     */
    public final AtomicBoolean shutdown = new AtomicBoolean(false);

    public LogContext(Context base, LogConfig logConfig, LogDataManager logDataManager, String androidId, String systemVersion) {
        super(base);
        this.logConfig = logConfig;
        this.logDataOperator = logDataManager;
        this.androidId = androidId;
        this.systemVersion = systemVersion;
    }
}
