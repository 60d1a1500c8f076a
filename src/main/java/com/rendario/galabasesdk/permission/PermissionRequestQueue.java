/*
 * Holds pending items in FIFO order plus a single active slot. activateNext moves the head into
 * the slot only when the slot is empty, and completeActive frees it, so at most one item is
 * active. There is no locking.
 */
package com.rendario.galabasesdk.permission;

import java.util.ArrayDeque;
import java.util.Queue;

final class PermissionRequestQueue<T> {
    private final Queue<T> pendingRequests = new ArrayDeque<>();

    private T activeRequest;

    T activateNext() {
        if (activeRequest != null) {
            return null;
        }

        activeRequest = pendingRequests.poll();
        return activeRequest;
    }

    T getActive() {
        return activeRequest;
    }

    T completeActive() {
        T completedRequest = activeRequest;
        activeRequest = null;
        return completedRequest;
    }

    void offer(T request) {
        pendingRequests.offer(request);
    }
}
