/*
 * Base game-activity observer that, on creation, clears and re-reads deep-link data from the
 * launch intent, builds a startup chain, starts it, then calls the initSdk hook. The chain is an
 * optional splash node followed by a node that may start the SDK observer. Later intents go
 * through the same URL check, but a callUnity value found there is also sent to the game at once.
 * The SDK observer has to be set through setSdkLifecycleObserver before the chain node runs, or
 * the node does nothing. A process-wide timestamp records the first onCreate and reports any later
 * one.
 */
package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.rendario.galabasesdk.base.splash.SplashScreenConfig;
import com.rendario.galabasesdk.base.splash.SplashScreenNode;
import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.SimpleChain;
import com.rendario.galabasesdk.chain.impl.RunnableNode;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.lifecycle.AbstractLifecycleObserver;
import com.rendario.galabasesdk.lifecycle.GameActivityLifecycleObserver;
import com.rendario.galabasesdk.lifecycle.ISdkLifecycleObserver;
import com.rendario.galabasesdk.quickauthlogin.GalaQuickAuthManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseGameLifecycleObserver extends AbstractLifecycleObserver implements GameActivityLifecycleObserver {

    /**
     * Preference key under which a deep link's callUnity value is kept; it is cleared at every
     * onCreate.
     */
    private static final String KEY_CALL_UNITY_DATA = "call_unity_data";

    /** 记录首次调用时间，用于检测 {@link #initSdk(Activity)} 被多次调用 */
    private static final AtomicLong initTimeMillis = new AtomicLong(-1);
    /**
     * Set by setSdkLifecycleObserver and read only when the chain node runs; if it is still null
     * then, the node is a no-op.
     */
    private ISdkLifecycleObserver sdkLifecycleObserver;

    /**
     * Empty hook for subclasses; it runs at the end of onCreate, after the chain has been started.
     */
    protected void initSdk(Activity activity) {
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        checkUrlData(activity, activity.getIntent(), true);

        Chain chain = initChain(activity);
        chain.addNode(new RunnableNode(new Runnable() {
            @Override
            public void run() {
                ISdkLifecycleObserver sdkLifecycleObserver = BaseGameLifecycleObserver.this.sdkLifecycleObserver;
                // The SDK observer is started here only when it exists, does not init itself, and
                // asks to be started when the splash ends; in every other case the node returns
                // without doing anything.
                if (sdkLifecycleObserver == null || sdkLifecycleObserver.isAutoInitSdk() || !sdkLifecycleObserver.callInitSdkOnSplashEnd()) {
                    return;
                }
                sdkLifecycleObserver.initSdk(activity);
            }
        }));
        chain.start();
        initSdk(activity);

        // The field is static, so compareAndSet from -1 succeeds only for the first onCreate in
        // the process; any later one, even on a new instance, uploads a stack trace plus
        // collectNecessaryInfo.
        if (!initTimeMillis.compareAndSet(-1, System.currentTimeMillis())) {
            LogManager.uploadLogDirectly(GalaLogManager.getThrowableStackTrace(new IllegalStateException(
                    "initSdk() 方法多次调用，initTimeMillis: " + initTimeMillis + '\n'
                            + GalaActivityLifecycleCallbacks.collectNecessaryInfo(activity)
            )), "平台异常打点");
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);
        checkUrlData(activity, intent, false);
    }

    /**
     * 构建启动链：配置了闪屏时先加入闪屏节点
     */
    protected Chain initChain(Activity activity) {
        Chain chain = new SimpleChain();
        SplashScreenConfig splashConfig = getSplashScreenConfig();
        // An empty splash list yields a chain with no splash node, leaving only the runnable added
        // in onCreate.
        if (!splashConfig.getSplashList().isEmpty()) {
            chain.addNode(newSplashScreenNode(activity, splashConfig));
        }
        return chain;
    }

    protected void checkUrlData(Activity activity, Intent intent, boolean isOnCreate) {
        if (isOnCreate) {
            // commit writes synchronously, so a value from an earlier launch is gone before this
            // intent's value is stored below; on a new intent the old value stays unless a new one
            // replaces it.
            SharedPreferenceManager.getInstance(activity).edit().remove(KEY_CALL_UNITY_DATA).commit();
        }
        if (intent != null) {
            try {
                Uri uri = intent.getData();
                Log.i("GALA", "intent: " + intent + ", uri: " + uri);
                if (uri != null) {
                    //处理快速授权 scheme
                    boolean hasConfigureQuickAuth = ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.quickauthlogin.GalaQuickAuthManager");
                    if (hasConfigureQuickAuth) {
                        try {
                            GalaQuickAuthManager quickAuthManager = GalaQuickAuthManager.getInstance();
                            quickAuthManager.init(activity);
                            String scheme = uri.toString();
                            if (quickAuthManager.handleScheme(scheme)) {
                                quickAuthManager.initializeLanguageData(activity);
                                Log.i("GALA", "处理快速授权 scheme: " + scheme);
                            }
                        } catch (Exception e) {
                            Log.e("GALA", "处理快速授权 scheme 时出错", e);
                        }
                    }
                    //用Scheme启动 可能自带 callUnity 参数
                    String deepLinkData = uri.getQueryParameter("callUnity");
                    // For example, a URI whose query holds callUnity=abc stores "abc". On onCreate
                    // it is only stored, while on onNewIntent it is also dispatched to the game as
                    // gala_base_scheme_call_unity.
                    if (!TextUtils.isEmpty(deepLinkData)) {
                        Log.i("GALA", "通过 DeepLink 获取到的 Unity 参数：" + deepLinkData);
                        SharedPreferenceManager.putString(KEY_CALL_UNITY_DATA, deepLinkData, activity);
                        if (!isOnCreate) {
                            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_scheme_call_unity", deepLinkData);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the URI is logged and swallowed, so the lifecycle
                // call continues normally.
                Log.e("GALA", e.toString());
            }
        }
    }

    protected SplashScreenConfig getSplashScreenConfig() {
        return new SplashScreenConfig();
    }

    @Override
    public void setSdkLifecycleObserver(ISdkLifecycleObserver sdkLifecycleObserver) {
        this.sdkLifecycleObserver = sdkLifecycleObserver;
    }

    /**
     * Factory used by initChain; override it to supply a different splash node.
     */
    public SplashScreenNode newSplashScreenNode(Activity activity, SplashScreenConfig splashScreenConfig) {
        return new SplashScreenNode(activity, splashScreenConfig);
    }
}
