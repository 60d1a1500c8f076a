/*
 * An OssParams object, filled in through its Builder, holds the fields of the device-log config
 * request; DeviceLogOssManager turns it into the JSON request body through toJson.
 */
package com.norlelor.okhttp.oss;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求日志上传配置的参数
 */
public class OssParams {
    final int scene;
    final String fileMimeType;
    final String fileType;
    final String ext;

    private OssParams(Builder builder) {
        scene = builder.scene;
        fileMimeType = builder.fileMimeType;
        fileType = builder.fileType;
        ext = builder.ext;
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so string fields never set on the
        // Builder are left out of the JSON. An unset scene is still sent, as 0.
        return new JSONObject().put("scene", scene).put("fileMimeType", fileMimeType)
                .put("fileType", fileType).put("ext", ext);
    }

    public static class Builder {
        private int scene;
        private String fileMimeType;
        private String fileType;
        private String ext;

        public Builder scene(int scene) {
            this.scene = scene;
            return this;
        }

        public Builder fileMimeType(String fileMimeType) {
            this.fileMimeType = fileMimeType;
            return this;
        }

        public Builder fileType(String fileType) {
            this.fileType = fileType;
            return this;
        }

        public Builder ext(String ext) {
            this.ext = ext;
            return this;
        }

        /**
         * Each build copies the Builder's current values, so later setter calls do not change
         * instances already built.
         */
        public OssParams build() {
            return new OssParams(this);
        }
    }
}
