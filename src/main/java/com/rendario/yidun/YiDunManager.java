/*
 * Fetches and caches a device token from the NetEase YiDun SDK. init reads an app id from the SDK
 * properties, then configures and initialises the SDK on a background thread and fetches a first
 * token. refreshToken works only after a successful init. It fetches on the executor when called
 * from the main thread and in place otherwise. getToken returns the cached token and starts a
 * refresh when the cache is empty.
 */
package com.rendario.yidun;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.netease.mobsec.xs.NTESCSConfig;
import com.netease.mobsec.xs.NTESCSDevice;
import com.netease.mobsec.xs.network.Result;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class YiDunManager {

    private String yidunToken = "";
    private boolean isInitSuc;
    /**
     * A single thread runs init's task and every main-thread refresh in submission order, so a
     * refresh queued after init waits for it to finish.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private YiDunManager() {
    }

    private static YiDunManager instanse;

    public static YiDunManager getInstance() {
        if (instanse == null) {
            instanse = new YiDunManager();
        }
        return instanse;
    }

    public void init(final Context appContext) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String YiDunAppId = FileUtil.readSDKPropertyInfo(appContext.getApplicationContext(), "gala_base_yidun_appid");
                // An id of "unknow" counts as unset, so the task returns and isInitSuc stays
                // false.
                if (TextUtils.isEmpty(YiDunAppId) || YiDunAppId.equals("unknow")) {
                    GalaLogManager.LogE("未设置易盾appid");
                    return;
                }
                if (!isInitSuc) {
                    NTESCSConfig config = new NTESCSConfig();
                    config.setTimeout(2000);
                    config.setCacheTime(30);
                    config.setOverseas(!ApplicationInfoUtil.isChina());
                    // A failed init leaves isInitSuc false, so a later init call retries. This
                    // refreshToken call runs on the executor thread, not the main thread, so it
                    // fetches synchronously.
                    isInitSuc = NTESCSDevice.get().init(appContext.getApplicationContext(), YiDunAppId, "", config);
                    refreshToken();
                }
            }
        });
    }

    public void refreshToken() {
        if (!isInitSuc) {
            GalaLogManager.LogE("易盾未初始化成功不可获取token");
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = NTESCSDevice.get().getToken();
                    // Only codes 200 and 201 replace the token. Any other code is logged and the
                    // previous token is kept.
                    if (result.getCode() == 200 || result.getCode() == 201) {
                        yidunToken = result.getToken();
                    } else {
                        GalaLogManager.LogE("易盾获取token失败:" + result.getCode());
                    }
                } catch (Exception e) {
                    GalaLogManager.e("易盾", "", e);
                }
            }
        };
        // On the main thread the token is fetched on the executor; elsewhere it is fetched synchronously
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    public String getToken() {
        if (TextUtils.isEmpty(yidunToken)) {
            refreshToken();
        }
        // A refresh called from the main thread is queued, so this call still returns the empty
        // cached value.
        return yidunToken;
    }
}
