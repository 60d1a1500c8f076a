// Stand-in for the Facebook Android SDK's AccessToken (facebook-core, login service): the members read from a
// LoginResult. The stand-in login never issues one.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }
}
