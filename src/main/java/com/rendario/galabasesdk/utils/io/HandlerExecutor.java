/*
 * Runs Runnables on the thread of one Looper, by default the calling thread's; execute runs a task
 * inline when already on that Looper's thread and queues it otherwise, while post and postDelay
 * always queue.
 */
package com.rendario.galabasesdk.utils.io;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {

    private final Handler handler;

    public HandlerExecutor() {
        // Looper.myLooper() returns null on a thread without a Looper, so this constructor then
        // throws.
        this(Looper.myLooper());
    }

    public HandlerExecutor(Looper looper) {
        if (null == looper) {
            throw new RuntimeException("looper is null");
        }
        handler = new Handler(looper);
    }

    @Override
    public void execute(Runnable command) {
        if (null != handler) {
            // Running inline means the task can run before tasks already queued on the handler.
            if (isRunOnHandleThread()) {
                command.run();
            } else {
                handler.post(command);
            }
        }
    }

    public void post(Runnable command) {
        if (null != handler) {
            handler.post(command);
        }
    }

    public void postDelay(Runnable command, long delayMillis) {
        if (null != handler) {
            handler.postDelayed(command, delayMillis);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    private boolean isRunOnHandleThread() {
        return handler.getLooper() == Looper.myLooper();
    }
}
