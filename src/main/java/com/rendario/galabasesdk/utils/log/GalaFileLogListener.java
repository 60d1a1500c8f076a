/*
 * Writes each message passed on by GalaLogManager as one line of a timestamped text file under the
 * app's external files directory. init builds the single instance and registers it as the
 * manager's listener. onLog and clearLog hand their work to one background thread, so the lazily
 * opened writer and the file are touched only there, in call order.
 */
package com.rendario.galabasesdk.utils.log;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalaFileLogListener implements GalaLogManager.LogListener {

    private static volatile GalaFileLogListener sInstance;

    /**
     * One worker thread keeps lines in call order and lets mWriter go without locking.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final File mLogFile;

    private BufferedWriter mWriter;

    private GalaFileLogListener(Context context, String dirName) {
        File fileDir = new File(context.getExternalFilesDir(null), dirName);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The name carries the creation time to the second, so each new process normally starts a
        // fresh file.
        mLogFile = new File(fileDir, "gala_log_" + timestamp + ".txt");
    }

    public static void init(Context context, String dirName) {
        // Later calls are ignored, even with a different dirName.
        if (sInstance != null) {
            return;
        }
        sInstance = new GalaFileLogListener(context.getApplicationContext(), dirName);
        GalaLogManager.setLogListener(sInstance);
    }

    public static void clearLog() {
        GalaFileLogListener instance = sInstance;
        if (instance == null) {
            return;
        }
        instance.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Closing first releases the file before deletion; the next onLog reopens it in
                // append mode, which creates a new empty file.
                instance.closeWriter();
                deleteQuietly(instance.mLogFile);
            }
        });
    }

    @Override
    public void onLog(final int priority, final String tag, final String msg) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeLine(priority, tag, msg);
            }
        });
    }

    // 仅在 mExecutor 线程内部调用
    private void writeLine(int priority, String tag, String msg) {
        String level = GalaLogManager.getPriorityShortName(priority);
        String time = mDateFormat.format(new Date());
        // A GalaLogManager.w("net", "timeout") call gives "[<time>][W][GalaLogManager] [net]
        // timeout" plus a newline.
        String line = "[" + time + "][" + level + "][" + tag + "] " + msg + "\n";
        try {
            BufferedWriter writer = mWriter;
            if (writer == null) {
                // Opened lazily in append mode and flushed after each line, so each line is in the
                // file once this call returns.
                writer = new BufferedWriter(new FileWriter(mLogFile, true));
                mWriter = writer;
            }
            writer.write(line);
            writer.flush();
        } catch (IOException e) {
            // The failed line is lost; dropping the writer makes the next line try to reopen the
            // file.
            closeWriter();
        }
    }

    private void closeWriter() {
        BufferedWriter writer = mWriter;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            mWriter = null;
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
