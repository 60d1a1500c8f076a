/*
 * Holds five strings added to every log entry. They are read through volatile getters and changed
 * only through an Editor. An Editor copies the current values, callers change some of them with
 * chained setters, and apply writes all five back under the config's lock. Fields a caller did not
 * set are written back as they were when the Editor was created.
 */
package com.rendario.galabasesdk.galalog.log.internal;

/**
 * 日志系统配置：写入每条日志的用户、区服与版本信息，通过 Editor 修改
 */
public class LogConfig {

    private volatile String userId;
    private volatile String serverId;
    private volatile String serverName;
    private volatile String gameVersion;
    private volatile String packageTag;

    public LogConfig() {
    }

    public String getUserId() {
        return userId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public String getPackageTag() {
        return packageTag;
    }

    /**
     * 收集修改，apply 时一并写入配置；未设置的项保持原值
     */
    public static class Editor {
        private final LogConfig config;
        private String userId;
        private String serverId;
        private String serverName;
        private String gameVersion;
        private String packageTag;

        public Editor(LogConfig config) {
            this.config = config;
            // This copy is what lets unset fields keep their earlier values when apply runs.
            userId = config.userId;
            serverId = config.serverId;
            serverName = config.serverName;
            gameVersion = config.gameVersion;
            packageTag = config.packageTag;
        }

        public Editor userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Editor serverId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Editor serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Editor gameVersion(String gameVersion) {
            this.gameVersion = gameVersion;
            return this;
        }

        public Editor packageTag(String packageTag) {
            this.packageTag = packageTag;
            return this;
        }

        public void apply() {
            // Locking on the config keeps two applies from interleaving their five writes.
            synchronized (config) {
                config.userId = userId;
                config.serverId = serverId;
                config.serverName = serverName;
                config.gameVersion = gameVersion;
                config.packageTag = packageTag;
            }
        }
    }
}
