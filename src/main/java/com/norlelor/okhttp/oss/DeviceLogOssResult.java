/*
 * Holds the two upload configurations parsed from one answer of the device-log config request, the
 * platform's and the game's, so that callers can check each one separately.
 */
package com.norlelor.okhttp.oss;

import net.rendario.support.pub.bean.proto.GameInfoProtos;

/**
 * 日志上传配置：平台与游戏各一份，没有配置（不在白名单）时为 null
 */
public class DeviceLogOssResult {
    private final GameInfoProtos.DeviceLogOss platformConfig;
    private final GameInfoProtos.DeviceLogOss gameConfig;

    public DeviceLogOssResult(GameInfoProtos.DeviceLogOss platformConfig, GameInfoProtos.DeviceLogOss gameConfig) {
        this.platformConfig = platformConfig;
        this.gameConfig = gameConfig;
    }

    public GameInfoProtos.DeviceLogOss getPlatformConfig() {
        return platformConfig;
    }

    public GameInfoProtos.DeviceLogOss getGameConfig() {
        return gameConfig;
    }
}
