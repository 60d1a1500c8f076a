/*
 * Streams this process's logcat output into a log file on a background thread. A factory picks the
 * IFileWriter, start() spawns a daemon thread that runs run(), and run() launches a logcat child
 * process filtered to the current pid. It copies each line to the writer until the stream ends,
 * then releases the reader, the writer and the process. Failure to start or read logcat is logged,
 * not thrown.
 */
package com.rendario.galabasesdk.galalog.logcat;

import com.rendario.galabasesdk.galalog.logcat.base.IFileWriter;
import com.rendario.galabasesdk.galalog.logcat.offline.IOFileWriter;
import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * 在后台线程读取本进程的 logcat 输出，逐行写入日志文件（GalaLog_*.txt）。
 * 没有 logcat 命令时只记录失败，不写文件。
 */
public class LogcatFileWritingTask implements Runnable {

    private static final String TAG = "全局日志";
    /**
     * Closed by run() once reading ends; nothing here reopens it.
     */
    private final IFileWriter writer;

    private LogcatFileWritingTask(IFileWriter writer) {
        this.writer = writer;
    }

    public static LogcatFileWritingTask withIO(File dir) {
        return new LogcatFileWritingTask(new IOFileWriter(dir, "GalaLog"));
    }

    /**
     * 本构建不含 XLog 库，XLog 方式也以 IO 流写纯文本
     */
    public static LogcatFileWritingTask withXLog(File dir) {
        GalaLogManager.w(TAG, "未包含 XLog，改用 IO 流写日志文件");
        return withIO(dir);
    }

    public void start() {
        Thread thread = new Thread(this, "GalaLogcat");
        // logcat without -d keeps streaming, so the read loop normally never ends; as a daemon
        // this thread does not hold the process open.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        Process process = null;
        BufferedReader reader = null;
        try {
            // -v threadtime prefixes each line with date, time, pid and tid, and --pid keeps only
            // this app's entries. Merging stderr sends logcat's own error text into the file and
            // leaves one stream to drain.
            process = new ProcessBuilder("logcat", "-v", "threadtime", "--pid=" + android.os.Process.myPid())
                    .redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                writer.writeLine(line);
            }
        } catch (Exception e) {
            GalaLogManager.e(TAG, "读取 logcat 失败", e);
        } finally {
            // The reader closes first, then the writer, and last the child process is destroyed so
            // logcat does not outlive the read.
            IoUtil.closeQuietly(reader);
            writer.close();
            if (process != null) {
                process.destroy();
            }
        }
    }
}
