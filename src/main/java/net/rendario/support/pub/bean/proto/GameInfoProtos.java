package net.rendario.support.pub.bean.proto;

import org.json.JSONObject;

/**
 * 设备日志（定向日志）配置的消息。配置服务以 JSON 下发，字段与消息相同。
 */
public final class GameInfoProtos {

    private GameInfoProtos() {
    }

    /**
     * 一份日志上传配置：上传地址、透传参数（k=v&k=v）与采集类型（1 平台，2 游戏）
     */
    public static final class DeviceLogOss {
        private final String ossUrl;
        private final String attach;
        private final int collectType;

        public DeviceLogOss(String ossUrl, String attach, int collectType) {
            this.ossUrl = ossUrl;
            this.attach = attach;
            this.collectType = collectType;
        }

        /**
         * @return null when json is null
         */
        public static DeviceLogOss fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            return new DeviceLogOss(json.optString("ossUrl"), json.optString("attach"), json.optInt("collectType"));
        }

        public String getOssUrl() {
            return ossUrl;
        }

        public String getAttach() {
            return attach;
        }

        public int getCollectType() {
            return collectType;
        }
    }
}
