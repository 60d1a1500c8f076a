// Stand-in for the Facebook Android SDK's ShareDialog (facebook-share, share service, not in this build): showing
// content answers the registered callback with an error; nothing is shared.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(SharePhotoContent content) {
        Log.w("ShareDialog", "Facebook share not available in this build");
        if (callback != null) {
            callback.onError(new FacebookException("Facebook share not available in this build"));
        }
    }
}
