/*
 * Keeps a thread-safe, bounded queue of recent messages. log appends a message, and getLogs
 * returns a snapshot in the order they were logged.
 */
package com.rendario.galabasesdk.utils.log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * 最近的打点记录（最多 MAX_SIZE 条，旧的先出），崩溃时随崩溃日志一起记录
 */
public class QueuedLog {

    static final int MAX_SIZE = 50;

    private static final ArrayDeque<String> sLogs = new ArrayDeque<>(MAX_SIZE);

    public static void log(String message) {
        synchronized (sLogs) {
            // At 50 entries the oldest is dropped first. So the 51st message evicts the first one,
            // and the size stays at 50.
            if (sLogs.size() >= MAX_SIZE) {
                sLogs.pollFirst();
            }
            sLogs.addLast(message);
        }
    }

    /**
     * @return 按记录先后排列的新列表，调用方可以修改
     */
    public static List<String> getLogs() {
        // Copying while holding the same lock as log gives a consistent snapshot.
        synchronized (sLogs) {
            return new ArrayList<>(sLogs);
        }
    }
}
