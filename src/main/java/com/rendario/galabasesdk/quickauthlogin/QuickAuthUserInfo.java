/*
 * Mutable bean holding the account that a quick-auth login returns: server id, nickname, uid,
 * whitelist flag and auth token, set and read through plain accessors. Nothing is validated, so
 * any field may be null until set.
 */
package com.rendario.galabasesdk.quickauthlogin;

/**
 * The game account a quick-auth login confirms.
 */
public class QuickAuthUserInfo {
    private String serverId;
    private String nickname;
    private String uid;
    /**
     * Defaults to false until set.
     */
    private boolean whitelistEnabled;
    private String authToken;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isWhitelistEnabled() {
        return whitelistEnabled;
    }

    public void setWhitelistEnabled(boolean whitelistEnabled) {
        this.whitelistEnabled = whitelistEnabled;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Every string field is quoted and the boolean is not. A null field prints as 'null' inside
     * the quotes, so it cannot be told apart from the literal text "null".
     */
    @Override
    public String toString() {
        // The token stays out of logs.
        return "QuickAuthUserInfo{serverId='" + serverId + "', nickname='" + nickname + "', uid='" + uid
                + "', whitelistEnabled=" + whitelistEnabled + "}";
    }
}
