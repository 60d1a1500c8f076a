/*
 * Line-by-line sink for log text: callers write lines, then close once.
 */
package com.rendario.galabasesdk.galalog.logcat.base;

/**
 * 逐行写日志文件
 */
public interface IFileWriter {
    void writeLine(String line);

    void close();
}
