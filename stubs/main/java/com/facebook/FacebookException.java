// Stand-in for the Facebook Android SDK's FacebookException (facebook-core, login service).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
