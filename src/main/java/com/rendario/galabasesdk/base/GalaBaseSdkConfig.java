/*
 * Reads each SDK's on/off switch from the SDK properties once, caches the results in a shared
 * synchronized map, and creates a manager object for each enabled SDK that has a case in init.
 * init must run before initTraceSdk, because initTraceSdk only walks the managers that init
 * stored, starting those that implement IGalaTraceSDKManager with an id read from properties and
 * one shared trace channel. getSdkSwitch answers switch queries from the cache. It runs init
 * lazily if init was never called, and for keys outside the enum it reads the properties directly.
 * The singleton instance and both static maps are shared by every caller.
 */
package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.content.Context;

import com.rendario.basesdk.kuaishoumonitorsdk.GalaKuaiShouManager;
import com.rendario.galabasesdk.adjust.GalaAdjustManager;
import com.rendario.galabasesdk.alipay.GalaAlipayManager;
import com.rendario.galabasesdk.appsflyer.GalaAppsFlyerManager;
import com.rendario.galabasesdk.facebook.GalaFaceBookManager;
import com.rendario.galabasesdk.firebase.GalaFirebaseManager;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.gbsdk.DouyinGBSDKManager;
import com.rendario.galabasesdk.gdtsdk.GalaGDTManager;
import com.rendario.galabasesdk.google.GalaGoogleManager;
import com.rendario.galabasesdk.gravityengine.GalaGravityEngineManager;
import com.rendario.galabasesdk.logmanageradapter.LogManagerHelper;
import com.rendario.galabasesdk.mycard.GalaMycardManager;
import com.rendario.galabasesdk.qq.GalaQQManager;
import com.rendario.galabasesdk.shanyan.GalaShanYanManager;
import com.rendario.galabasesdk.sinaweibo.GalaSinaWeiboManager;
import com.rendario.galabasesdk.talkingdata.GalaTalkingDataManager;
import com.rendario.galabasesdk.toutiao.GalaTouTiaoManager;
import com.rendario.galabasesdk.trackingio.GalaTrackingIOManager;
import com.rendario.galabasesdk.twitter.GalaTwitterManager;
import com.rendario.galabasesdk.utils.baseInterface.IGalaTraceSDKManager;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesHelper;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesReader;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.log.TraceLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.wechat.GalaWeChatManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GalaBaseSdkConfig {
    private static final String TAG = "GalaBaseSdkConfig";
    /**
     * 内部sdk各自配置的项，都写入这里
     */
    private static final Map<String, Boolean> sdkConfigMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Filled only by init, keyed by the enum constant, and iterated by initTraceSdk. A switch that
     * is on but has no case in init's switch never gets an entry here.
     */
    public static Map<sdkConfigNames, Object> sdkManagerMap = new HashMap<>();
    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-constructed instance.
     */
    private volatile static GalaBaseSdkConfig instance;
    /**
     * Records that init has started. getSdkSwitch also reads it to decide whether to run init
     * lazily.
     */
    private final AtomicBoolean initCalled = new AtomicBoolean(false);

    private GalaBaseSdkConfig() {
    }

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static GalaBaseSdkConfig getInstance() {
        if (instance == null) {
            synchronized (GalaBaseSdkConfig.class) {
                if (instance == null) {
                    instance = new GalaBaseSdkConfig();
                }
            }
        }
        return instance;
    }

    /**
     * 读取各个 SDK 开关（只执行一次），并为已开启的 SDK 创建对应的 Manager
     */
    public void init(Context context) {
        // The flag is flipped before any reading, so only the first call does the work and every
        // later call returns at once.
        if (!initCalled.compareAndSet(false, true)) {
            return;
        }
        TraceLogManager.trace("trace", "GalaBaseSdkConfig init");
        // The start time is taken here, so the logged cost covers reading the properties and
        // constructing the managers.
        long start = System.currentTimeMillis();
        PropertiesReader propertiesReader = PropertiesHelper.getSdkConfig(context);
        GalaLogManager.LogI("读取 SDK 配置：");
        TraceLogManager.trace("trace", "SDK configs:");
        // Each constant's name() is used as the property key. After init, every enum name is a key
        // in sdkConfigMap, whether its value is true or false.
        sdkConfigNames[] values = sdkConfigNames.values();
        for (sdkConfigNames value : values) {
            String name = value.name();
            // The result is stored for every switch before the on/off check. Switches that are off
            // are still cached as false, so getSdkSwitch can answer them without re-reading the
            // properties.
            boolean sdkSwitch = propertiesReader.getBoolean(name);
            sdkConfigMap.put(name, sdkSwitch);
            GalaLogManager.LogI(name + ": " + sdkSwitch);
            TraceLogManager.trace("trace", name + ": " + sdkSwitch);
            // Only enabled switches reach the switch below. Enabled ones with no case, such as
            // logmanager, paypal or VKID, are recorded in sdkConfigMap but get no manager.
            if (sdkSwitch) {
                switch (value) {
                    case gala_base_qq_switch:
                        sdkManagerMap.put(value, new GalaQQManager());
                        break;
                    case gala_base_wechat_switch:
                        sdkManagerMap.put(value, new GalaWeChatManager());
                        break;
                    case gala_base_shanyan_switch:
                        sdkManagerMap.put(value, new GalaShanYanManager());
                        break;
                    case gala_base_facebook_switch:
                        sdkManagerMap.put(value, new GalaFaceBookManager());
                        break;
                    case gala_base_google_switch:
                        sdkManagerMap.put(value, new GalaGoogleManager());
                        break;
                    case gala_base_mycard_switch:
                        sdkManagerMap.put(value, new GalaMycardManager());
                        break;
                    case gala_base_sinaweibo_switch:
                        sdkManagerMap.put(value, new GalaSinaWeiboManager());
                        break;
                    case gala_base_alipay_switch:
                        sdkManagerMap.put(value, new GalaAlipayManager());
                        break;
                    case gala_base_adjust_switch:
                        sdkManagerMap.put(value, new GalaAdjustManager());
                        break;
                    case gala_base_talkingdata_switch:
                        sdkManagerMap.put(value, new GalaTalkingDataManager());
                        break;
                    case gala_base_trackingio_switch:
                        sdkManagerMap.put(value, new GalaTrackingIOManager());
                        break;
                    case gala_base_toutiao_switch:
                        sdkManagerMap.put(value, new GalaTouTiaoManager());
                        break;
                    case gala_base_gdt_switch:
                        sdkManagerMap.put(value, new GalaGDTManager());
                        break;
                    case gala_base_kuaishousdk_switch:
                        sdkManagerMap.put(value, new GalaKuaiShouManager());
                        break;
                    case gala_base_firebase_switch:
                        sdkManagerMap.put(value, new GalaFirebaseManager());
                        break;
                    case gala_base_gravity_engine_switch:
                        sdkManagerMap.put(value, new GalaGravityEngineManager());
                        break;
                    case gala_base_douyin_gbsdk_switch:
                        sdkManagerMap.put(value, new DouyinGBSDKManager());
                        break;
                    case gala_base_appsflyer_switch:
                        sdkManagerMap.put(value, new GalaAppsFlyerManager());
                        break;
                    case gala_base_twitter_switch:
                        sdkManagerMap.put(value, new GalaTwitterManager());
                        break;
                    default:
                        break;
                }
            }
        }
        // The elapsed time in milliseconds is logged both to the log manager and to the trace log.
        long end = System.currentTimeMillis();
        GalaLogManager.LogI("耗时：" + (end - start) + "ms");
        TraceLogManager.trace("trace", "cost: " + (end - start) + "ms");
    }

    /**
     * Only acts on managers that init already put into sdkManagerMap. If init has not run, the
     * loop finds nothing and no SDK is started.
     */
    public void initTraceSdk(Activity activity) {
        TraceLogManager.trace("trace", "GalaBaseSdkConfig initTraceSdk");
        Context context = activity.getApplicationContext();
        PropertiesReader propertiesReader = PropertiesHelper.getSdkConfig(context);
        for (Map.Entry<sdkConfigNames, Object> entry : sdkManagerMap.entrySet()) {
            // Managers that do not implement IGalaTraceSDKManager are skipped entirely and receive
            // no sdkInit call.
            if (entry.getValue() instanceof IGalaTraceSDKManager) {
                String appId;
                // Each case picks the property key holding that SDK's id or token. Most are read
                // through FileUtil, while the gravity engine token comes from the PropertiesReader
                // loaded above.
                switch (entry.getKey()) {
                    case gala_base_adjust_switch:
                        appId = FileUtil.readSDKPropertyInfo(context, "gala_base_adjust_apptoken");
                        break;
                    case gala_base_dataeye_switch:
                        appId = FileUtil.readSDKPropertyInfo(context, "gala_base_dataeye_appid");
                        break;
                    case gala_base_talkingdata_switch:
                        appId = FileUtil.readSDKPropertyInfo(context, "gala_base_talkingdata_appid");
                        break;
                    case gala_base_toutiao_switch:
                        appId = FileUtil.readSDKPropertyInfo(context, "gala_base_toutiao_appid");
                        break;
                    case gala_base_gdt_switch:
                        appId = FileUtil.readSDKPropertyInfo(context, "gala_base_gdt_useractionsetid");
                        break;
                    case gala_base_kuaishousdk_switch:
                        appId = FileUtil.readSDKPropertyInfo(context, "gala_base_kuaishousdk_appid");
                        break;
                    case gala_base_gravity_engine_switch:
                        appId = propertiesReader.getString("gala_base_gravity_engine_access_token");
                        break;
                    case gala_base_appsflyer_switch:
                        appId = FileUtil.readSDKPropertyInfo(context, "gala_base_appsflyer_appkey");
                        break;
                    // A trace manager whose key has no case here is still started, but with an
                    // empty appId.
                    default:
                        appId = "";
                        break;
                }
                // The same trace channel is read and passed to every trace SDK in this loop.
                String traceChannel = FileUtil.readSDKPropertyInfo(context, "gala_base_traceChannel");
                GalaLogManager.LogE("appid:" + appId);
                GalaLogManager.LogE("traceChannel:" + traceChannel);
                TraceLogManager.trace("trace", "key: " + entry.getKey() + ", appId: " + appId + ", traceChannel: " + traceChannel);
                //Toutiao is initialized with the activity, the others with the application context
                Context usedContext = entry.getKey() == sdkConfigNames.gala_base_toutiao_switch ? activity : context;
                ((IGalaTraceSDKManager) entry.getValue()).sdkInit(usedContext, appId, traceChannel);
            }
        }
    }

    /**
     * 依赖 GalaContext.getContext()，请改用 getSdkSwitch(Context, String)
     */
    @Deprecated
    public boolean getSdkSwitch(String sdkSwitchKey) {
        // Delegates with the global context from GalaContext instead of a caller-supplied one.
        return getSdkSwitch(GalaContext.getContext(), sdkSwitchKey);
    }

    /**
     * Lookup order is the cache first, then the properties file if a context is given, otherwise
     * false.
     */
    public boolean getSdkSwitch(Context context, String sdkSwitchKey) {
        // If init was never called, the missing call is reported as a platform error log. When a
        // context is available, init then runs so the cache is filled before the lookup below.
        if (!initCalled.get()) {
            LogManager.uploadLogDirectly("getSdkSwitch 时 initialized == false\n" +
                    GalaActivityLifecycleCallbacks.collectNecessaryInfo(context), "平台异常打点");
            if (context != null) {
                init(context);
            }
        }
        // Boolean.TRUE.equals returns false instead of throwing on unboxing if the stored value
        // were null.
        if (sdkConfigMap.containsKey(sdkSwitchKey)) {
            return Boolean.TRUE.equals(sdkConfigMap.get(sdkSwitchKey));
        } else {
            // Keys that are not enum names are missing from the cache after init. They are read
            // once from the properties and cached, so a second query for the same key returns the
            // stored value without reading the file again.
            if (context != null) {
                GalaLogManager.i(TAG, "getSdkSwitch, sdkConfigMap 没有找到 key 为 " + sdkSwitchKey + "的结点");
                PropertiesReader sdkConfig = PropertiesHelper.getSdkConfig(context);
                boolean sdkSwitch = sdkConfig.getBoolean(sdkSwitchKey);
                // Caching here means a later change to the properties file is not seen for this
                // key.
                sdkConfigMap.put(sdkSwitchKey, sdkSwitch);
                GalaLogManager.i(TAG, "getSdkSwitch, " + sdkSwitchKey + ": " + sdkSwitch);
                return sdkSwitch;
            } else {
                // 3 为日志级别
                LogManagerHelper.getInstance().log(GalaContext.getContext(), 3,
                        "sdkConfigMap 没有找到 " + sdkSwitchKey + ", 同时 context == null\n" +
                        GalaActivityLifecycleCallbacks.collectNecessaryInfo(GalaContext.getContext()),
                        "平台异常打点");
                // With no context the properties cannot be read, so an unknown key is reported
                // through LogManagerHelper and treated as switched off.
                return false;
            }
        }
    }

    /**
     * 各个sdk的配置名称，都写在这里
     */
    public enum sdkConfigNames {
        /**
         * The constant names must match the property keys exactly, because init reads each switch
         * by name(). Renaming a constant changes which property is read, and adding one makes init
         * read and cache it automatically.
         */
        gala_base_logmanager_switch,
        gala_base_qq_switch,
        gala_base_wechat_switch,
        gala_base_shanyan_switch,
        gala_base_facebook_switch,
        gala_base_google_switch,
        gala_base_mycard_switch,
        gala_base_sinaweibo_switch,
        gala_base_alipay_switch,
        gala_base_paypal_switch,
        gala_base_track_all_switch,
        gala_base_adjust_switch,
        gala_base_dataeye_switch,
        gala_base_talkingdata_switch,
        gala_base_trackingio_switch,
        gala_base_toutiao_switch,
        gala_base_gdt_switch,
        gala_base_kuaishousdk_switch,
        gala_base_firebase_switch,
        gala_base_gravity_engine_switch,
        gala_base_douyin_gbsdk_switch,
        gala_base_hwads_switch,
        gala_base_appsflyer_switch,
        gala_base_twitter_switch,
        gala_base_VKID_switch,
        gala_base_douyin_share_switch,
    }
}
