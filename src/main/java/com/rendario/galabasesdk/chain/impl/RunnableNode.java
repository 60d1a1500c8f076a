/*
 * Runs the Runnable on the caller's thread and then calls next(). If run throws, next() is never
 * reached and the chain stops at this node.
 */
package com.rendario.galabasesdk.chain.impl;

import androidx.annotation.NonNull;

import com.rendario.galabasesdk.chain.Chain;

/**
 * Runs its Runnable, then moves the chain on.
 */
public class RunnableNode implements Chain.Node {
    private final Runnable runnable;

    public RunnableNode(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void process(@NonNull Chain.Controller controller) {
        runnable.run();
        controller.next();
    }
}
