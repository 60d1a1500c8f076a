/*
 * Keeps one lazily created manager, built under double-checked locking. open shows a URL in
 * WebviewActivity and passes the activity's current landscape state. close sends the
 * "gala.web.community.notify" broadcast to this app's own receivers. A failure to send is written
 * to both the local log and the platform log, and close returns normally.
 */
package com.rendario.galabasesdk.base.ui.webCommunity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.deviceInfo.DisplayUtils;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * GalaWeb社区管理类
 */
public class GalaWebCommunityManager {
    /**
     * volatile makes sure the second null check never sees a half-built instance from another
     * thread.
     */
    private volatile static GalaWebCommunityManager instance;

    private GalaWebCommunityManager() {
    }

    public static GalaWebCommunityManager getInstance() {
        if (instance == null) {
            synchronized (GalaWebCommunityManager.class) {
                if (instance == null) {
                    instance = new GalaWebCommunityManager();
                }
            }
        }
        return instance;
    }

    @Deprecated
    public void open(Activity mActivity, String url) {
        GalaLogManager.LogD("打开链接：" + url);
        WebviewActivity.launch(mActivity, url, DisplayUtils.isLandscape(mActivity), "");
    }

    public void close(Context mContext){
        try {
            Intent intent = new Intent("gala.web.community.notify");
            // Setting the package keeps the broadcast inside this app, so other apps cannot
            // receive it.
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            GalaLogManager.e(e);
            LogManager.platform().error(GalaLogManager.getThrowableStackTrace(e),"SendBroadcastException");
        }
    }
}
