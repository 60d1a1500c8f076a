// Stand-in for the Facebook Android SDK's LoginManager (facebook-login, login service). The real one initializes
// against Facebook's servers and opens Facebook's login screen; neither is available here. logIn answers the
// registered callback with an error saying so, and ends the calling activity, as the closing login screen would.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LoginManager {
    private static final String TAG = "FacebookLogin";
    private static final LoginManager INSTANCE = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        Log.w(TAG, "logIn " + permissions + ": Facebook login is not available");
        for (FacebookCallback<LoginResult> callback : callbacks.values().toArray(new FacebookCallback[0])) {
            callback.onError(new FacebookException("Facebook login is not available"));
        }
        activity.finish();
    }

    public void logOut() {
        Log.i(TAG, "logOut");
    }
}
