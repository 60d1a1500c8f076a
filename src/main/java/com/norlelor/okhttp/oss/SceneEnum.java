package com.norlelor.okhttp.oss;

/**
 * What an OSS upload is for; the server files the upload under this name.
 */
public enum SceneEnum {
    GAMELOG
}
