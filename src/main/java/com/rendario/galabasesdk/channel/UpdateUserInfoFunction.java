/*
 * Extends the base user-info update with channel work. After the base call, an "enterServer"
 * update passes the role and zone ids to VGSDK as game context and restarts a heartbeat. The
 * heartbeat is one static task on a single-thread scheduler, shared by all instances. It sends an
 * "online_status" analytics event each minute while PASS reports a current user, and cancels
 * itself once none is returned.
 */
package com.rendario.galabasesdk.channel;

import android.app.Activity;

import com.rendario.galabasesdk.base.functions.BaseUpdateUserInfoFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import vng.com.sdk.PASS;
import vng.com.sdk.VGSDK;
import vng.com.sdk.VGSDKAnalytics;
import vng.com.sdk.core.data.models.UserInfo;
import vng.com.sdk.core.data.models.VGSDKGameContext;

public class UpdateUserInfoFunction extends BaseUpdateUserInfoFunction {
    // 创建一个调度器
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    // 当前的定时任务
    private static ScheduledFuture<?> scheduledFuture = null;

    @Override
    public Object call(String paramsJson, Activity activity) {
        super.call(paramsJson, activity);
        // The base call has already run; params containing "sdkAccountId" anywhere in their text
        // skip all channel handling.
        if(paramsJson.contains("sdkAccountId")) return "";

        // type, roleId and zoneId are inherited values, read after super.call has run.
        if ("enterServer".equals(type)) {// 进服的逻辑执行
            String rId = roleId;
            String sId = zoneId;
            // Game context is set only when both ids are non-null, but the heartbeat starts either
            // way.
            if (rId != null && sId != null) {
                GalaLogManager.i("VNG", "setGameContext, roleId: " + rId + ", serverId: " + sId);
                VGSDK.setGameContext(new VGSDKGameContext(rId, sId));
            }
            // 启动定时任务
            startPeriodicCheck();
        }
        return "";
    }

    /**
     * 启动定时任务
     */
    private synchronized void startPeriodicCheck() {
        synchronized (UpdateUserInfoFunction.class) {
        // A running heartbeat is cancelled without interrupting a run in progress, so at most one
        // repeating task stays scheduled.
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            scheduledFuture.cancel(false);
        }
        final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        scheduledFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo currentUserInfo = PASS.getCurrentUserInfo();
                    if (currentUserInfo == null) {
                        GalaLogManager.d("VNG-心跳", "已登出,无需心跳");
                        synchronized (UpdateUserInfoFunction.class) {
                            if (self[0] != null) {
                                self[0].cancel(false);
                            }
                        }
                        return;
                    }
                    // 每分钟执行的任务
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("online_status", "1");
                    VGSDKAnalytics.miscCustomEvent("online_status", params);
                    GalaLogManager.d("VNG-心跳", "登录成功,正常心跳");
                } catch (Exception e) {
                    GalaLogManager.e("VNG-心跳", "心跳 exception: " + e.getMessage());
                }
            }
        }, 0, 1, TimeUnit.MINUTES);
        self[0] = scheduledFuture;
        }
    }
}
