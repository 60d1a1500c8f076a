/*
 * Holds one shared single-thread executor for log data work, so its tasks run one at a time in the
 * order they were submitted.
 */
package com.rendario.galabasesdk.galalog.log;

import com.rendario.galabasesdk.utils.Interaction.GalaThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 日志系统的线程：单线程，任务按提交顺序执行（init 的任务先于其后提交的日志）
 */
class LogExecutors {

    static final Executor DATA_EXECUTOR = Executors.newSingleThreadExecutor(new GalaThreadFactory("GalaLogData"));

    private LogExecutors() {
    }
}
