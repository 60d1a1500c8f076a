/*
 * Receives ResourceDownloadEvent objects, one call per event.
 */
package com.rendario.addressables.manager;

public interface ResourceDownloadEventListener {
    void onEvent(ResourceDownloadEvent event);
}
