/*
 * Runs one single-thread scheduled executor. start() runs uploadStoredLogs 2 s after it is called
 * and then 15 s after each run ends, and direct uploads use the same thread unless immediate is
 * set. Both paths call post, which reads the server address each time, sends androidId with a logs
 * array and returns the HTTP status or -1. Stored batches then have their status updated in the
 * database, while a direct upload is retried once only if the server reports CODE_BUSY.
 */
package com.rendario.galabasesdk.galalog.log.internal;

import android.content.Context;
import android.text.TextUtils;

import com.norlelor.okhttp.net.CommonOkHttpClient;
import com.norlelor.okhttp.net.CommonPbCallback;
import com.norlelor.okhttp.net.RequestCreateManager;
import com.rendario.galabasesdk.galalog.log.db.LogBean;
import com.rendario.galabasesdk.utils.Interaction.GalaThreadFactory;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import okhttp3.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志上传：定时把数据库中准备上传的日志分批 POST 到日志服务器，也可跳过数据库直接上传一条。
 * 服务器地址取 game_config.properties 的 logSystemServer（同名系统属性优先），每次上传时读取；
 * 未配置时数据库中的日志留待以后上传，直接上传的日志丢弃。
 */
public class UploadLogService {

    private static final String TAG = "日志上传";
    public static final String SERVER_KEY = "logSystemServer";
    public static final String UPLOAD_PATH = "/log/upload";
    /**
     * At most 50 rows are sent per run, oldest id first; the rest wait for later runs.
     */
    static final int BATCH_SIZE = 50;
    private static final int FIRST_UPLOAD_DELAY_IN_SECONDS = 2;
    private static final int UPLOAD_INTERVAL_IN_SECONDS = 15;
    private static final long BUSY_RETRY_DELAY_MS = 600;

    private final LogContext logContext;
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new GalaThreadFactory("GalaLogUpload"));
    /**
     * Set by markShutdown. It stops only stored uploads; direct uploads still go out.
     */
    private volatile boolean shutdown;

    public UploadLogService(LogContext logContext) {
        this.logContext = logContext;
    }

    /**
     * 每次上传时读取，配置晚于日志系统启动时也能生效；未配置时为 null
     */
    private String url() {
        String server = readServerUrl(logContext, SERVER_KEY);
        return server == null ? null : server + UPLOAD_PATH;
    }

    /**
     * game_config.properties 中的服务器地址，同名系统属性优先；未配置时为 null
     */
    public static String readServerUrl(Context context, String key) {
        // A non-empty system property takes priority; an empty or absent one falls back to
        // game_config.properties.
        String value = System.getProperty(key);
        if (TextUtils.isEmpty(value)) {
            value = FileUtil.readGamePropertyInfo(context, key);
        }
        // "unknow" is treated the same as a missing value, so both return null.
        return TextUtils.isEmpty(value) || "unknow".equals(value) ? null : value;
    }

    public void start() {
        // With a fixed delay the next run waits until the previous one has finished, so runs never
        // overlap. An exception escaping a run would cancel all later runs.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                uploadStoredLogs();
            }
        }, FIRST_UPLOAD_DELAY_IN_SECONDS, UPLOAD_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * 数据库不可用后调用：不再读取数据库，直接上传仍然可用
     */
    public void markShutdown() {
        shutdown = true;
    }

    public void uploadDirectly(final LogBean logBean, boolean immediate) {
        if (immediate) {
            // With immediate set, the request runs on the caller's thread and blocks it. A busy
            // retry is still scheduled on the executor.
            sendDirectly(logBean, true);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    sendDirectly(logBean, true);
                }
            });
        }
    }

    /**
     * 请求过快被拦截（CODE_BUSY）时稍后重发一次，其余失败只记录
     */
    private void sendDirectly(final LogBean logBean, boolean retryWhenBusy) {
        int code = post(Collections.singletonList(logBean));
        // The retry passes false, so a second busy reply is logged as a failure instead of being
        // retried again.
        if (code == CommonPbCallback.CODE_BUSY && retryWhenBusy) {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    sendDirectly(logBean, false);
                }
            }, BUSY_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        } else if (code < 200 || code >= 300) {
            GalaLogManager.e(TAG, "直接上传失败，code: " + code + ", message: " + logBean.logInfo);
        }
    }

    /**
     * 上传一批状态为准备上传的日志：成功标记为已上传；被拦截（CODE_BUSY）保持不变，下次再传；
     * 其余失败标记为延迟上传，下次启动时若已延迟超过一天再改回准备上传
     */
    void uploadStoredLogs() {
        // With no server address the rows simply stay ready for a later run.
        if (shutdown || logContext.shutdown.get() || url() == null) {
            return;
        }
        List<LogBean> logs;
        try {
            logs = logContext.logDataOperator.queryAllByUploadStatus(LogBean.STATUS_READY, BATCH_SIZE);
        } catch (Exception e) {
            GalaLogManager.e(TAG, "查询待上传日志失败", e);
            return;
        }
        if (logs.isEmpty()) {
            return;
        }
        int code = post(logs);
        // The rows are left ready, so the same batch is selected again on the next run.
        if (code == CommonPbCallback.CODE_BUSY) {
            return;
        }
        boolean success = code >= 200 && code < 300;
        long now = System.currentTimeMillis();
        List<LogBean> updated = new ArrayList<>(logs.size());
        for (LogBean logBean : logs) {
            // Every row in the batch gets the same result. For example, code 200 marks all rows
            // uploaded, while 500 or -1 marks them delayed.
            logBean.uploadStatus = success ? LogBean.STATUS_UPLOADED : LogBean.STATUS_DELAYED;
            logBean.uploadTime = now;
            updated.add(logBean);
        }
        try {
            // A failure here is only logged, and the rows keep their old status, so they may be
            // sent again.
            logContext.logDataOperator.updateAll(updated);
        } catch (Exception e) {
            GalaLogManager.e(TAG, "更新日志上传状态失败", e);
        }
        GalaLogManager.i(TAG, (success ? "上传成功" : "上传失败，延迟上传") + "，数量：" + logs.size() + "，code: " + code);
    }

    /**
     * @return HTTP 状态码，请求未完成时为 -1
     */
    private int post(List<LogBean> logs) {
        String url = url();
        // A direct upload's first address check happens here; -1 makes sendDirectly log the entry
        // as failed and drop it.
        if (url == null) {
            GalaLogManager.w(TAG, "未配置日志服务器地址，日志未上传");
            return -1;
        }
        Response response = null;
        try {
            JSONArray array = new JSONArray();
            for (LogBean logBean : logs) {
                array.put(logBean.toJson());
            }
            JSONObject body = new JSONObject();
            body.put("androidId", logContext.androidId);
            body.put("logs", array);
            response = CommonOkHttpClient.execute(RequestCreateManager.createPostRequest(url, body));
            return response.code();
        } catch (Exception e) {
            GalaLogManager.e(TAG, "日志上传请求失败", e);
            return -1;
        } finally {
            // The response is closed on every path, including after its code has been read for the
            // return.
            IoUtil.closeQuietly(response);
        }
    }
}
