/*
 * ThreadFactory that names each new thread after its pool with a running counter.
 */
package com.rendario.galabasesdk.utils.Interaction;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of one pool after it.
 */
public class GalaThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public GalaThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The counter starts at 1, giving names such as GalaNetworkTest-1 and GalaNetworkTest-2.
        // As plain Java threads, they inherit the daemon flag and priority of the creating thread.
        return new Thread(runnable, name + "-" + count.incrementAndGet());
    }
}
