/*
 * Writes each GalaLogManager callback to the file writer as one line in the form
 * "[time][level][tag] message".
 */
package com.rendario.galabasesdk.galalog;

import com.rendario.galabasesdk.galalog.logcat.base.IFileWriter;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 兜底日志：把 GalaLogManager 的输出逐行写入文件（每行 [时间][级别][标签] 内容）
 */
public class GalaLogListener implements GalaLogManager.LogListener {

    private final IFileWriter writer;
    /**
     * SimpleDateFormat is not thread-safe. Because onLog is synchronized, concurrent log calls
     * never share it at once, and writeLine calls happen one at a time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    public GalaLogListener(IFileWriter writer) {
        this.writer = writer;
    }

    @Override
    public synchronized void onLog(int priority, String tag, String msg) {
        writer.writeLine("[" + dateFormat.format(new Date()) + "][" + GalaLogManager.getPriorityShortName(priority)
                + "][" + tag + "] " + msg);
    }
}
