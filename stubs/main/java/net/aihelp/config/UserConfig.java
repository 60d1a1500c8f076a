// Stand-in for the AIHelp customer-support SDK's user config (outside SaaS, not in this build).
package net.aihelp.config;

public class UserConfig {
    public static class Builder {
        public Builder setUserId(String userId) {
            return this;
        }

        public Builder setUserTags(String userTags) {
            return this;
        }

        public Builder setUserName(String userName) {
            return this;
        }

        public Builder setCustomData(String customData) {
            return this;
        }

        public UserConfig build() {
            return new UserConfig();
        }
    }
}
