/*
 * Callback for a group size query: it gets the prepared group sizes on success, or an error code
 * and message on failure.
 */
package com.rendario.addressables.task;

import com.rendario.addressables.metadata.PreparedGroupSize;

import java.util.List;

public interface GroupSizeQueryListener {
    void onCompleted(List<PreparedGroupSize> groupSizes);

    void onFailed(String errorCode, String errorMessage);
}
