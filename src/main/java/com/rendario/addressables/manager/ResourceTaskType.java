/*
 * Kinds of task: one named group's download, or the startup update.
 */
package com.rendario.addressables.manager;

public enum ResourceTaskType {
    GROUP,
    STARTUP_UPDATE
}
