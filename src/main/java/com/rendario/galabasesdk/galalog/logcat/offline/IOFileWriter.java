/*
 * Appends text lines to a log file that is opened lazily on the first write, inside a folder that
 * is created when missing. The file name is an optional prefix plus the time at which the file was
 * opened. writeLine and close share one stream field: any write failure logs the error and closes
 * the stream, so the next writeLine opens a new file with a fresh timestamp.
 */
package com.rendario.galabasesdk.galalog.logcat.offline;

import android.util.Log;

import com.rendario.galabasesdk.galalog.logcat.base.IFileWriter;
import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * IO 流写入日志文件
 */
public class IOFileWriter implements IFileWriter {

    private final String namePrefix;
    private final File logDir;
    /**
     * With prefix "GalaLog" a file is named "GalaLog_" plus this pattern plus ".txt"; seconds are
     * the finest unit, so two files opened within one second get the same name.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
    private FileOutputStream fos;

    public IOFileWriter(File logDir, String namePrefix) {
        this.logDir = logDir;
        this.namePrefix = namePrefix;
        GalaLogManager.d("全局日志", "使用 IO 流写日志文件");
    }

    @Override
    public void writeLine(String line) {
        // A local copy makes the null check and the write use the same stream reference.
        FileOutputStream fos = this.fos;
        try {
            if (fos == null) {
                // An empty prefix drops the underscore, while a null prefix is concatenated as the
                // text "null_".
                String logFileName = ("".equals(namePrefix) ? "" : namePrefix + "_")
                        + dateFormat.format(new Date()) + ".txt";
                // 文件夹不存在就创建
                File dir = logDir;
                if (!dir.exists()) {
                    GalaLogManager.d("IOFileWriter", "新建日志文件夹：" + dir.mkdirs());
                }
                File outputFile = new File(dir, logFileName); // 新建日志文件
                // FileOutputStream(File) truncates an existing file of the same name instead of
                // appending to it.
                this.fos = fos = new FileOutputStream(outputFile);
            }
            // getBytes() encodes with the platform default charset.
            fos.write((line + "\n").getBytes()); // 写入内容
        } catch (Exception e) {
            Log.e("GalaLogManager", "日志写入失败", e);
            // close() clears the field, so the next call reopens a new file.
            close(); // 关闭资源
        }
    }

    @Override
    public void close() {
        IoUtil.closeQuietly(fos);
        // Resetting to null is what makes writeLine start a new file on its next call.
        fos = null;
    }
}
