/*
 * Collects log records from the SDK, stores them through a LogDataOperator database and hands them
 * to an UploadLogService for upload. Callers take a GalaLog for a tag and call a level method,
 * which reaches newLog; it timestamps the record and, except at crash level, defers the write to
 * DATA_EXECUTOR. Until init's background task publishes logContext, records are parked in a static
 * temporary list; the task then flushes that list, prunes old rows, re-queues stale delayed
 * uploads and starts the upload service. A failed database write shuts the pipeline down and
 * reports itself through the direct upload path instead.
 */
package com.rendario.galabasesdk.galalog.log;

import static com.rendario.galabasesdk.utils.log.GalaLogManager.e;
import static com.rendario.galabasesdk.utils.log.GalaLogManager.getThrowableStackTrace;
import static com.rendario.galabasesdk.utils.log.GalaLogManager.i;
import static com.rendario.galabasesdk.utils.log.GalaLogManager.w;

import android.content.Context;
import android.os.Build;

import com.rendario.galabasesdk.galalog.log.db.LogBean;
import com.rendario.galabasesdk.galalog.log.db.LogDataManager;
import com.rendario.galabasesdk.galalog.log.db.LogDataOperator;
import com.rendario.galabasesdk.galalog.log.internal.LogConfig;
import com.rendario.galabasesdk.galalog.log.internal.LogContext;
import com.rendario.galabasesdk.galalog.log.internal.UploadLogService;
import com.rendario.galabasesdk.galalog.netdiagnose.DiagnoseListener;
import com.rendario.galabasesdk.galalog.netdiagnose.NetworkDiagnoseTask;
import com.rendario.galabasesdk.galalog.netdiagnose.ProgressCallback;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.log.LogHelper;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.network.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 日志管理器，使用单例模式
 */
public class LogManager {

    private static final LogManager sInstance = new LogManager();
    /**
     * Cleared by init when either of two third-party SDK classes is on the classpath, and records
     * then carry no IP address. It is set before logContext is published, so every record stored
     * afterwards sees the final value.
     */
    private static volatile boolean reportIpAddress = true;
    /**
     * This stays null until init's background task finishes. A non-null value is what lets records
     * go straight to the database instead of into the temporary list.
     */
    private volatile LogContext logContext;

    private LogManager() {
    }

    /**
     * 获取单例对象
     */
    public static LogManager getInstance() {
        return sInstance;
    }

    /**
     * 日志记录标签
     */
    public static class GalaLog {

        /**
         * Tag values copied into each record. Within this file, the three factory methods below
         * are the only places a GalaLog is made.
         */
        public static final int TAG_PLATFORM = 0;
        public static final int TAG_CPP = 1;
        public static final int TAG_GAME = 3;

        private final int tag;

        private GalaLog(int tag) {
            this.tag = tag;
        }

        /**
         * 详细的调试信息
         *
         * @param message   信息内容
         * @param extraInfo 额外信息
         */
        public void debug(String message, String extraInfo) {
            // Each level method forwards its fixed level number, from debug 0 up to crash 4, to
            // newLog.
            newLog(tag, 0, message, extraInfo);
        }

        /**
         * 普通的状态信息
         *
         * @param message   信息内容
         * @param extraInfo 额外信息
         */
        public void info(String message, String extraInfo) {
            newLog(tag, 1, message, extraInfo);
        }

        /**
         * 警告信息
         *
         * @param message   信息内容
         * @param extraInfo 额外信息
         */
        public void warn(String message, String extraInfo) {
            newLog(tag, 2, message, extraInfo);
        }

        /**
         * 错误、异常信息
         *
         * @param message   信息内容
         * @param extraInfo 额外信息
         */
        public void error(String message, String extraInfo) {
            newLog(tag, 3, message, extraInfo);
        }

        /**
         * 程序异常导致的退出
         *
         * @param message   信息内容
         * @param extraInfo 额外信息
         */
        public void crash(String message, String extraInfo) {
            newLog(tag, 4, message, extraInfo);
        }
    }

    /**
     * A new GalaLog is made on every call. It holds only the tag, so instances with the same tag
     * behave the same.
     */
    public static GalaLog platform() {
        return new GalaLog(GalaLog.TAG_PLATFORM);
    }

    public static GalaLog cpp() {
        return new GalaLog(GalaLog.TAG_CPP);
    }

    public static GalaLog game() {
        return new GalaLog(GalaLog.TAG_GAME);
    }

    public static final String TAG = "日志系统";

    public void init(Context context, LogConfig config) {
        // Returns at once if already initialized. A second call made before the background task
        // finishes passes this check and is stopped by the re-check inside the task.
        if (logContext != null) {
            return;
        }

        final LogConfig finalLogConfig;
        if (config == null) {
            finalLogConfig = new LogConfig();
        } else {
            finalLogConfig = config;
        }

        LogExecutors.DATA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final LogContext newContext;
                synchronized (LogManager.class) {
                    if (logContext != null) {
                        return;
                    }
                    i(TAG, "初始化日志系统");
                    // 判断是否集成了vivo渠道或oppo渠道
                    final boolean containVivoSdk = ClassUtil.checkIfExistsClass("com.vivo.unionsdk.open.VivoUnionSDK");
                    final boolean containOppoSdk =  ClassUtil.checkIfExistsClass("com.nearme.game.sdk.GameCenterSDK");
                    reportIpAddress = !containVivoSdk && !containOppoSdk;
                    // 获取设备码
                    String provider = DeviceInfoUtil.getAndroidID(context);
                    // 获取系统版本
                    String sysVersion = Build.VERSION.RELEASE;
                    Context applicationContext = context.getApplicationContext();
                    newContext = new LogContext(applicationContext, finalLogConfig, new LogDataManager(context), provider, sysVersion);
                    // Publishing inside the lock that newLogInternal also takes means a concurrent
                    // record either enters the temporary list before this point or is written
                    // directly afterwards. As a result, nothing is added to the list once it is
                    // about to be flushed.
                    logContext = newContext;
                }
                // From here on, logs sent through LogHelper are routed into this class's newLog.
                LogHelper.getInstance().setLogManager(new LogHelper.ILogManager() {
                    @Override
                    public void newLog(int tag, int level, String message, String extraInfo) {
                        LogManager.newLog(tag, level, message, extraInfo);
                    }
                });
                // The temporary records are flushed first, then old rows are pruned and stale
                // delayed uploads are reset, and only then is the upload service created. Until it
                // is assigned, insertOrUpdate cannot mark it shut down and uploadLogDirectly
                // returns without uploading.
                handleTempLogs(newContext);
                clearExpiredLogs(newContext.logDataOperator);
                updateUploadStatusOfLogs(newContext.logDataOperator);
                newContext.uploadLogService = new UploadLogService(newContext);
                newContext.uploadLogService.start();
            }
        });
    }

    /**
     * 清空日志记录
     */
    public void clear() {
        // The field is read once so the queued task uses the same context. Before init this method
        // does nothing.
        final LogContext logContext = this.logContext;
        if (logContext != null) {
            LogExecutors.DATA_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        logContext.logDataOperator.clear();
                    } catch (Exception e) {
                        e(TAG, "清空日志记录失败", e);
                    }
                }
            });
        }
    }

    /**
     * 获取配置编辑器
     */
    public LogConfig.Editor configEditor() {
        // Before init this wraps a new default LogConfig, not the object init later stores in
        // logContext.
        return new LogConfig.Editor(getConfig());
    }

    public LogConfig getConfig() {
        LogContext logContext = this.logContext;
        if (logContext == null) {
            return new LogConfig();
        }
        return logContext.logConfig;
    }

    /**
     * Created lazily for records made before init. Records are added only under the LogManager
     * class lock while logContext is null, and handleTempLogs empties and drops the list.
     */
    private static List<LogBean> tempLogBeanList;

    /**
     * 将新日志加入至临时列表中
     */
    private static void addIntoTempList(LogBean logBean) {
        List<LogBean> list = tempLogBeanList;
        if (list == null) {
            list = new ArrayList<>();
            tempLogBeanList = list;
        }
        list.add(logBean);
    }

    private static void insertOrUpdate(LogContext logContext, LogBean logBean) {
        // Once a failed write has set shutdown, every later record is dropped with a warning.
        if (logContext.shutdown.get()) {
            w(TAG, "日志系统已关闭，不接受新日志");
            return;
        }
        LogConfig config = logContext.logConfig;
        // Environment fields are filled at write time, not when the record was created. Records
        // flushed from the temporary list therefore get the network, user and server values
        // current at the flush.
        logBean.networkType = NetworkUtil.getNetworkType(logContext);
        if (reportIpAddress) {
            logBean.ip = NetworkUtil.getIpAddress(logContext);
        }
        logBean.userId = config.getUserId();
        logBean.systemVersion = logContext.systemVersion;
        logBean.gameVersion = config.getGameVersion();
        logBean.serverId = config.getServerId();
        logBean.serverName = config.getServerName();
        logBean.packageTag = config.getPackageTag();
        try {
            logContext.logDataOperator.insertOrUpdate(logBean);
        } catch (Exception e) {
            // A failed write disables further writes and marks the upload service shut down. It
            // then reports the failure through uploadLogDirectly, which does not touch the
            // database.
            logContext.shutdown.compareAndSet(false, true);
            UploadLogService uploadLogService = logContext.uploadLogService;
            if (uploadLogService != null) {
                uploadLogService.markShutdown();
            }
            e(TAG, "新增或更新日志记录失败", e);
            uploadLogDirectly("新增或更新日志记录失败，异常信息：" + getThrowableStackTrace(e), "日志系统打点");
        }
    }

    private void handleTempLogs(LogContext logContext) {
        // Each record passes through insertOrUpdate, so if a write fails part way, the remaining
        // records are dropped by the shutdown check.
        List<LogBean> list = tempLogBeanList;
        if (list != null) {
            for (LogBean logBean : list) {
                insertOrUpdate(logContext, logBean);
            }
            i(TAG, "已将临时列表中的日志写入数据库，共 " + list.size() + " 条记录");
            list.clear();
            tempLogBeanList = null;
        }
    }

    private void clearExpiredLogs(LogDataOperator logDataOperator) {
        // 2592000000 ms is 30 × 86400000 ms and 259200000 ms is 3 × 86400000 ms. Each delete has
        // its own try, so a failure in the first does not skip the second.
        long now = System.currentTimeMillis();
        // 30 天前创建的日志
        long createdBefore = now - 2592000000L;
        try {
            logDataOperator.deleteRecordsBeforeDate(createdBefore);
        } catch (Exception e) {
            e(TAG, "清理过期日志失败", e);
        }
        // 3 天前已上传的日志
        long uploadedBefore = now - 259200000L;
        try {
            logDataOperator.deleteUploadedRecordBeforeDate(uploadedBefore);
        } catch (Exception e) {
            e(TAG, "清理三天之前已上传的日志失败", e);
        }
    }

    private void updateUploadStatusOfLogs(LogDataOperator logDataOperator) {
        long now = System.currentTimeMillis();
        List<LogBean> logs;
        try {
            // A failed query leaves an empty list, so nothing is updated.
            logs = logDataOperator.queryAllByUploadStatus(-1, -1);
        } catch (Exception e) {
            logs = new ArrayList<>();
            e(TAG, "查询延迟上传的日志记录失败", e);
        }
        List<LogBean> needUpdate = new ArrayList<>();
        // Example: a record whose uploadTime is 90,000,000 ms before now exceeds 86,400,000 and is
        // reset to status 0. One at 3,600,000 ms keeps its status.
        for (LogBean logBean : logs) {
            // 延迟超过一天
            boolean shouldUpdate = now - logBean.uploadTime > 86400000L;
            if (shouldUpdate) {
                //准备上传状态
                logBean.uploadStatus = 0;
                needUpdate.add(logBean);
            }
        }
        if (needUpdate.size() > 0) {
            i(TAG, "将日志上传状态修改为准备上传状态，数量：" + needUpdate.size());
            try {
                // This method runs only from init, so a failed batch update is next attempted at
                // the next init.
                logDataOperator.updateAll(needUpdate);
            } catch (Exception e) {
                e(TAG, "批量更新日志记录失败", e);
            }
        }
    }

    private static void newLogInternal(final int tag,
                                       final int level, String message, final String extra,
                                       final long startTime) {
        final LogBean logBean = new LogBean();
        logBean.logInfo = message;
        // Start and end time are both the moment newLog captured, not the time this method runs on
        // the executor.
        logBean.startTime = startTime;
        logBean.endTime = startTime;
        logBean.tag = tag;
        logBean.logLevel = level;
        logBean.extraInfo = extra;
        LogManager logManager = LogManager.getInstance();
        // The unlocked read is the fast path once initialized. The locked re-check decides between
        // the temporary list and the database without racing init's publication of logContext.
        if (logManager.logContext == null) {
            synchronized (LogManager.class) {
                if (logManager.logContext == null) {
                    addIntoTempList(logBean);
                    i(TAG, "日志系统未初始化，先将日志暂放到临时列表");
                } else {
                    insertOrUpdate(logManager.logContext, logBean);
                    i(TAG, "日志系统已初始化，将该记录直接写入数据库");
                }
            }
        } else {
            insertOrUpdate(logManager.logContext, logBean);
        }
    }

    public static void uploadLogDirectly(String message, String extraInfo) {
        uploadLogDirectly(message, extraInfo, false);
    }

    /**
     * Builds an ERROR-level platform record with the same environment fields as insertOrUpdate and
     * passes it straight to the upload service, never to the database or the temporary list. It
     * ignores the shutdown flag and returns silently until init's task has created the upload
     * service.
     */
    public static void uploadLogDirectly(final String message, final String extraInfo, boolean immediate) {
        LogManager manager = LogManager.getInstance();
        if (manager == null) {
            w(TAG, "日志系统未初始化，跳过上传，message: " + message + ", extraInfo: " + extraInfo);
            return;
        }
        i(TAG, "直接上报新日志，message: " + message + ", extraInfo: " + extraInfo);
        LogContext logContext = manager.logContext;
        if (logContext == null) {
            return;
        }
        LogConfig config = logContext.logConfig;
        UploadLogService uploadLogService = logContext.uploadLogService;
        if (config == null || uploadLogService == null) {
            return;
        }
        long now = System.currentTimeMillis();
        LogBean logBean = new LogBean();
        logBean.logInfo = message;
        logBean.startTime = now;
        logBean.endTime = now;
        logBean.tag = GalaLog.TAG_PLATFORM;
        logBean.logLevel = 3;
        logBean.extraInfo = extraInfo;
        logBean.networkType = NetworkUtil.getNetworkType(logContext);
        if (reportIpAddress) {
            logBean.ip = NetworkUtil.getIpAddress(logContext);
        }
        logBean.userId = config.getUserId();
        logBean.systemVersion = logContext.systemVersion;
        logBean.gameVersion = config.getGameVersion();
        logBean.serverId = config.getServerId();
        logBean.serverName = config.getServerName();
        logBean.packageTag = config.getPackageTag();
        uploadLogService.uploadDirectly(logBean, immediate);
    }

    public static void diagnose(final String message, final String extraInfo, String domainName,
                                String socketHost, int socketPort,
                                int pingCount, List<String> httpTestUrls,
                                String download, boolean sendProgress) {

        // Progress events are forwarded to the game only when sendProgress is true; otherwise the
        // task receives a null callback.
        ProgressCallback progressCallback = !sendProgress ? null : new ProgressCallback() {
            @Override
            public void onStepStart(String step) {
                GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_network_diagnose_step_start", step);
            }

            @Override
            public void onStepEnd(String step, int code, String data) {
                // The step end is sent as JSON with step, code and data. If a put fails, the event
                // is still sent with the fields added so far.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("step",step);
                    jsonObject.put("code",code);
                    jsonObject.put("data",data);
                } catch (Exception e) {
                    e(e);
                }
                GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_network_diagnose_step_end", jsonObject.toString());
            }
        };

        // Before init's background task has run, the application context is used instead.
        Context context = sInstance.logContext != null ? sInstance.logContext : GalaContext.applicationContext;
        // When diagnosis finishes, the result is appended to message after a newline and stored as
        // an INFO game record, which takes the normal queued path.
        new NetworkDiagnoseTask(context, new DiagnoseListener() {
            @Override
            public void onUpdate(String log) {
                // ignore
            }

            @Override
            public void onFinish(String result) {
                String finalMessage = message + "\n" + result;
                game().info(finalMessage, extraInfo);
            }
        }, progressCallback).start(domainName, socketHost, socketPort, pingCount, httpTestUrls, download);
    }

    /**
     * @param tag       日志类型，参阅 GalaLog
     * @param logLevel  日志等级，0-DEBUG、1-INFO、2-WARN、3-ERROR、4-CRASH
     * @param message   日志内容
     * @param extraInfo 扩展信息，字段定义为 key1=value1|key2=value2|...
     */
    public static void newLog(final int tag, final int logLevel, final String message, final String extraInfo) {
        //note 必须先获取当前时间
        final long now = System.currentTimeMillis();
        i(TAG, "新日志，message: " + message + ", extraInfo: " + extraInfo);
        // Crash records are written on the calling thread, so a crash handler's record is stored
        // before newLog returns. Other levels are queued on DATA_EXECUTOR with the timestamp taken
        // above, so their time reflects the call, not the queue delay.
        if (logLevel == 4) {
            newLogInternal(tag, logLevel, message, extraInfo, now);
        } else {
            LogExecutors.DATA_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    newLogInternal(tag, logLevel, message, extraInfo, now);
                }
            });
        }
    }

}
