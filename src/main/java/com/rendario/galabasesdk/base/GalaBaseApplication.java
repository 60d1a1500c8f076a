/*
 * Performs the SDK's process-wide startup through initGalaBaseApplication. onCreate calls it, and
 * because it is public static, an Application that does not extend this class can call it too. It
 * first stores the application context and initialises ProcessHelper, then registers two activity
 * lifecycle callbacks. Next it installs the game interaction listener and sets the log switch
 * before starting logging. Optional modules follow, each gated by a property read through
 * FileUtil.readSDKPropertyInfo, by class presence, or by reflection.
 */
package com.rendario.galabasesdk.base;

import android.app.Application;
import android.content.Context;

import com.rendario.galabasesdk.base.util.ProcessHelper;
import com.rendario.galabasesdk.base.util.WebViewDataDirLockHelper;
import com.rendario.galabasesdk.gbsdk.DouyinGBSDKManager;
import com.rendario.galabasesdk.lifecycle.LifecycleManager;
import com.rendario.galabasesdk.lifecycle.LifecycleObserver;
import com.rendario.galabasesdk.msasdk.MSAManager;
import com.rendario.galabasesdk.paypal.GalaPaypalManager;
import com.rendario.galabasesdk.trackingio.GalaTrackingIOManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.Interaction.GalaSdkCallUnityHelper;
import com.rendario.galabasesdk.utils.authorization.GalaBaseActivityLifecycleCallbacks;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.galalog.GalaLogStarter;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.xiaomi.predownload.XiaomiGamePreDownloadManager;

import java.lang.reflect.Method;

public class GalaBaseApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initGalaBaseApplication(this);
    }

    /**
     * The class-presence check lets apps built without the MSA module skip this safely.
     */
    public static void initOAID(Context context) {
        if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.msasdk.MSAManager"))
            MSAManager.getInstance().Init(context);
    }

    public static void initDouyinGBSDK(Context context) {
        if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.gbsdk.DouyinGBSDKManager")) {
            DouyinGBSDKManager.getInstance().onAPPCreate(context);
        }
    }
    
    public static void registerLifecycle() {
        // Each call creates a fresh GalaTrackingIOManager. The instanceof check decides at run
        // time whether it is added as a lifecycle observer.
        if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.trackingio.GalaTrackingIOManager")) {
            GalaTrackingIOManager galaTrackingIOManager = new GalaTrackingIOManager();
            if (galaTrackingIOManager instanceof LifecycleObserver) {
                LifecycleManager.getInstance().addLifecycleObserver(galaTrackingIOManager);
            }
        }
    }

    public static void initGalaBaseApplication(Application application) {
        // The application context is stored before anything else, so the later steps run after it
        // is set.
        GalaContext.applicationContext = application;
        ProcessHelper.init(application);

        // Two separate callback objects are registered: the shared singleton and a new per-call
        // instance bound to this application.
        application.registerActivityLifecycleCallbacks(GalaBaseActivityLifecycleCallbacks.getInstance());
        application.registerActivityLifecycleCallbacks(new GalaActivityLifecycleCallbacks(application));

        initOAID(application);

        // 给Base设置回调，方便跟游戏约定方法
        GalaBaseSdkInteractionHelper.setGameInteractionListener(new GalaSdkCallUnityHelper());

        // Boolean.parseBoolean returns false for null or anything other than "true" ignoring case.
        // A missing property therefore leaves logging off.
        GalaLogManager.setLogSwitch(Boolean.parseBoolean(FileUtil.readSDKPropertyInfo(application, "gala_base_log_switch")));
        // the platform log system, its crash handler, TA reporting and logcat capture (gala_base_logmanager_switch)
        GalaLogStarter.start(application);
        // 在 Application 初始化时先启动 Facebook App Events
        initializeFacebookAppEventsIfNeeded(application);
        // This runs on every process start, but the method itself returns early outside the main
        // process.
        initializeXiaomiPreDownloadIfNeeded(application);

        // PayPal is initialised only when its property is exactly "true" ignoring case, with no
        // class-presence check.
        if (Boolean.parseBoolean(FileUtil.readSDKPropertyInfo(application, "gala_base_paypal_switch"))) {
            GalaPaypalManager.init(application);
        }

        // 多进程下 WebView 数据目录锁文件的兼容处理
        WebViewDataDirLockHelper.fix(application);

        initDouyinGBSDK(application);

        registerLifecycle();
    }

    private static void initializeFacebookAppEventsIfNeeded(Application application) {
        // Reflection means this class has no compile-time dependency on the Facebook module. Every
        // failure is caught below, so startup continues whatever happens.
        if (!Boolean.parseBoolean(FileUtil.readSDKPropertyInfo(application, "gala_base_facebook_switch"))) {
            return;
        }
        try {
            Class<?> facebookManagerClass = Class.forName("com.rendario.galabasesdk.facebook.GalaFaceBookManager");
            Method initializeAppEvents = facebookManagerClass.getMethod("initializeAppEvents", Application.class);
            initializeAppEvents.invoke(null, application);
        } catch (ClassNotFoundException e) {
            // 未集成 Facebook 模块时直接跳过
        } catch (NoSuchMethodException e) {
            // A present class without initializeAppEvents(Application) is logged as a notice
            // rather than as an error.
            GalaLogManager.LogI("Facebook 模块版本较旧，跳过 Application App Events 初始化");
        } catch (ReflectiveOperationException | LinkageError e) {
            // This catches any other reflective failure, including an exception thrown inside
            // initializeAppEvents, plus linkage errors, and logs them as errors.
            GalaLogManager.e("FacebookAppEvents", "Facebook Application App Events 初始化失败", e);
        }
    }

    static void initializeXiaomiPreDownloadIfNeeded(Application application) {
        // Secondary processes never initialise pre-download.
        if (!ProcessHelper.isMainProcess(application)) {
            return;
        }
        // 仅在用户已同意协议且集成了小米预下载模块时初始化
        boolean agreementsApproved = SharedPreferenceManager.getBoolean("agreements_approved", false, application);
        // The flag defaults to false, so nothing happens until approval is saved. Short-circuit
        // evaluation means isInitialized is reached only when the class exists, and it prevents a
        // second initialisation.
        if (agreementsApproved
                && ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.xiaomi.predownload.XiaomiGamePreDownloadManager")
                && !XiaomiGamePreDownloadManager.isInitialized()) {
            XiaomiGamePreDownloadManager.initialize(application);
        }
    }
}
