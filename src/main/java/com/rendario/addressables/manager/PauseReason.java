package com.rendario.addressables.manager;

/** Why a task is paused; it runs again once no reason is left. */
public enum PauseReason {
    USER_REQUEST,
    LOW_STORAGE,
    NETWORK_POLICY,
    BACKGROUND_TIME_LIMIT,
    SYSTEM_CONSTRAINT
}
