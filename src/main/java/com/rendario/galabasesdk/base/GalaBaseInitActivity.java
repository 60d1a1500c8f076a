/*
 * Gates a game's launch activity behind an ordered consent chain, then shows optional splash
 * layouts and hands off to the game. onCreate runs a one-time reflective helper init, records the
 * launch intent's link data, and starts a chain whose last node stores consent and, on the UI
 * thread, picks the normal or duplicate-instance path. Both paths reach initGameAndSdk, which runs
 * the process-wide third-party SDK setup once, polls an optional readiness check for up to 200 ms,
 * then calls initGame. Static flags keep reflective init and SDK init to once per process, and
 * tryInitSdksOnBypassStart reuses the same setup when the game is entered without this activity.
 */
package com.rendario.galabasesdk.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.diagnostics.PreviousProcessExitMonitor;
import com.rendario.galabasesdk.base.functions.GetStartWayFunction;
import com.rendario.galabasesdk.base.util.ProcessHelper;
import com.rendario.galabasesdk.bugly.GalaBuglyManager;
import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.SimpleChain;
import com.rendario.galabasesdk.chain.impl.RunnableNode;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.logmanageradapter.LogManagerHelper;
import com.rendario.galabasesdk.msasdk.MSAManager;
import com.rendario.galabasesdk.permission.nodes.CheckPermissionSwitchNode;
import com.rendario.galabasesdk.permission.nodes.CheckPreferencesNode;
import com.rendario.galabasesdk.permission.nodes.PermissionAgreementNode;
import com.rendario.galabasesdk.permission.nodes.UserAgreementNode;
import com.rendario.galabasesdk.sentry.GalaSentryManager;
import com.rendario.galabasesdk.topon.TopOnManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.yidunhtp.YiDunHTPManager;

import java.lang.reflect.Method;

import org.json.JSONObject;

public abstract class GalaBaseInitActivity extends Activity {
    /**
     * Last instance that reached the post-consent step; compared against this to tell a second
     * live instance from the first. onDestroy of any instance clears it.
     */
    private static Activity mInitActivity;
    /**
     * Process-wide and set even when the reflective call fails, so the helper is attempted only
     * once per process.
     */
    private static boolean hasInitialized = false;
    // 标记 initSDK 是否已执行（幂等）。合规同意延迟初始化场景下，弹窗接受和
    // 后台进程恢复可能都会触发初始化，通过该标记确保第三方 SDK 只初始化一次
    private static boolean hasInitSDK = false;
    /**
     * Zero means jumpToGame and the last splash step finish this activity after launching the
     * game; any other value keeps it open.
     */
    protected int isLock = 0;
    /**
     * Data URI of the most recent intent; baseStartActivity copies it onto the game intent.
     */
    protected Uri urlIntentData = null;
    private boolean hasShowSplash;
    /**
     * Null or empty skips the splash; otherwise each id is inflated in array order and shown for
     * one 2-second fade.
     */
    private int[] splashLayoutIds;
    private Intent savedIntent; // 添加成员变量保存Intent
    /**
     * <p>底层Jar初始化类</p>
     */
    private Class<?> initHelperClass;

    public abstract void initSplashData();

    public abstract void initGame();

    //当activity实例化为1个时的行为
    public abstract void doWhenActivityNormal();

    //当activity实例化大于1个时的行为
    public abstract void doWhenActivityDuplicate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!hasInitialized) {
            try {
                initHelperClass = Class.forName("com.rendario.sdkbase.InitHelper");
                // Static call with a null receiver, passing this activity. If forName succeeds but
                // getMethod or invoke fails, initHelperClass stays set, so isReady may still be
                // polled later.
                initHelperClass.getMethod("init", Activity.class).invoke(null, this);
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            hasInitialized = true;
        }

        // 防止 GalaContext.applicationContext 为 null，此处作兜底。
        if (GalaContext.applicationContext == null) {
            String nullContextLog = "GalaBaseInitActivity: GalaContext.applicationContext 为 null";
            LogManagerHelper.getInstance().log(this, 2, nullContextLog, "GalaContext");
            GalaContext.applicationContext = this.getApplicationContext();
        }

        Log.e("GalaLogManager", "GalaBaseInitActivity:onCreate");
        super.onCreate(savedInstanceState);
        // Runs before initSplashData and the consent chain, so the start-way parameter is stored
        // and dispatched to the game as soon as the activity is created.
        saveIntentData(getIntent());
        initSplashData();
        FileUtil.cleanTempDirForCopyingFiles(this);
        FileUtil.cleanExpiredGalaBaseSDKCache(this);

        // The chain is built fresh per onCreate; its final node is the only route into
        // removeDuplicateActivityAndInitGame.
        initChain().start();
    }

    /**
     * Nodes are added in the order shown and the RunnableNode is last, so the bundle it reads
     * holds whatever earlier nodes stored under "agreements_approved".
     */
    private Chain initChain() {
        final Chain chain = new SimpleChain();
        // 处理偏好相关的设置
        chain.addNode(new CheckPreferencesNode(this));
        // 检查权限开关
        chain.addNode(new CheckPermissionSwitchNode(this, false));
        // 弹出用户协议
        chain.addNode(new UserAgreementNode(this));
        // 弹出权限协议
        chain.addNode(new PermissionAgreementNode(this));
        // 后续初始化逻辑
        chain.addNode(new RunnableNode(new Runnable() {
            @Override
            public void run() {

                // 记录是否已同意协议
                boolean isApproved = chain.getController().getBundle().getBoolean("agreements_approved", false);
                if (false == isApproved) {
                    // 存储信息
                    SharedPreferenceManager.putBoolean("agreements_approved", true, GalaBaseInitActivity.this);
                }

                // runOnUiThread runs directly on the UI thread and posts otherwise; the next step
                // inflates views, animates and starts activities.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeDuplicateActivityAndInitGame();
                    }
                });
            }
        }));
        return chain;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch delivered to this instance replaces savedIntent and urlIntentData, so a later
        // baseStartActivity forwards the newest link.
        saveIntentData(intent);
    }

    @Override
    protected void onDestroy() {
        Log.e("GalaLogManager", "GalaBaseInitActivity:onDestroy");
        super.onDestroy();
        GalaBaseInitActivity.mInitActivity = null;
    }

    protected void saveIntentData(Intent intent) {
        savedIntent = intent; // 保存Intent以便后续启动游戏使用
        Log.e("GalaLogManager", "GalaBaseInitActivity:saveIntentData");
        if (null != savedIntent) {
            urlIntentData = savedIntent.getData();
            Log.d("GalaLogManager", "获取uri数据=" + urlIntentData);
            if (null != urlIntentData) {
                // Only the value "true", in any letter case, turns logging on; any other value
                // leaves the switch unchanged.
                if ("true".equalsIgnoreCase(urlIntentData.getQueryParameter("log_switch"))) {
                    GalaLogManager.setLogSwitch(true);
                    Log.i("GALA", "日志已打开");
                }
                // 提取并保存启动参数galalinkdata
                String galalinkdata = extractStartWayParam(urlIntentData);
                // An absent or empty parameter is neither stored nor dispatched, so a previously
                // stored start way stays in place.
                if (!TextUtils.isEmpty(galalinkdata)) {
                    String logInfo = "保存uri数据=" + galalinkdata;
                    Log.d("GalaLogManager", logInfo);
                    // 保存到GetStartWayFunction中，并通知游戏
                    GetStartWayFunction.setStartWayInfo(galalinkdata);
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_start_way_callback", galalinkdata);
                }
            }
        }
    }

    /**
     * 从Uri中提取启动参数
     * 支持两种方式：
     * 1. query参数：scheme://?galalinkdata=xxx
     * 2. path参数：scheme://page/xxx（host="page"，path="/xxx"）
     *
     * @param uri Uri对象
     * @return 提取的启动参数，如果未找到则返回null
     */
    public static String extractStartWayParam(Uri uri) {
        // Null input returns null without touching the query or host.
        if (uri == null) {
            return null;
        }

        // 方式1：尝试从query参数获取
        String galalinkdata = uri.getQueryParameter("galalinkdata");

        // 方式2：如果query参数为空，尝试从path获取
        // scheme://page/xxx 格式：host="page"，path="/xxx"
        if (TextUtils.isEmpty(galalinkdata) && "page".equals(uri.getHost())) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path) && path.length() > 1) {
                // 去掉开头的 "/"
                galalinkdata = path.startsWith("/") ? path.substring(1) : path;
            }
        }

        return galalinkdata;
    }

    protected void baseStartActivity(Class<?> cls) {
        Log.e("GalaLogManager", "GalaBaseInitActivity:baseStartActivity");
        // The target gets the latest saved data URI and all extras of the saved intent; extras are
        // skipped when the saved intent is null or has none.
        Intent intent = new Intent(this, cls);
        // 保存或使用Intent中的数据

        intent.setData(urlIntentData);
        if (null != savedIntent && null != savedIntent.getExtras()) {
            intent.putExtras(savedIntent.getExtras());
        }
        // The hook runs after data and extras are set, so an override sees them and can change
        // them before launch.
        dealWithStartIntent(intent);
        startActivity(intent);
    }

    protected void dealWithStartIntent(Intent intent) {
        // 可在子类重写
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("GalaLogManager", "GalaBaseInitActivity:onActivityResult" + "requestCode:" + requestCode + "resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 判断当前实例是否为重复实例，仅非重复实例展示闪屏
    private void removeDuplicateActivityAndInitGame() {
        Log.e("GalaLogManager", "GalaBaseInitActivity:removeDuplicateActivityAndInitGame");
        // True for the first instance after process start or after any onDestroy, and for this
        // same instance again; false when another live instance was recorded.
        boolean isNormal = (null == GalaBaseInitActivity.mInitActivity || GalaBaseInitActivity.mInitActivity.equals(this));
        if (isNormal) {
            doWhenActivityNormal();
        } else {
            doWhenActivityDuplicate();
        }
        // Recorded after the subclass hook, so the hooks see the previous owner, not this
        // instance.
        GalaBaseInitActivity.mInitActivity = this;
        // Duplicate instances never show the splash, even when layouts are configured, and go
        // straight to SDK and game init.
        if (null != splashLayoutIds && splashLayoutIds.length > 0 && isNormal) {
            showSplash();
        } else {
            initGameAndSdk();
        }
    }

    private void jumpToGame() {
        // The subclass starts the game here; finishing afterwards keeps this activity alive until
        // the game launch call returns.
        initGame();
        if (isLock == 0) {
            finish();
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void setSplashLayoutIds(int... layoutIds) {
        splashLayoutIds = layoutIds;
    }

    public void showSplash() {
        Log.e("GalaLogManager", "GalaBaseInitActivity:showSplash");
        // Guards against a second splash sequence on the same instance; only the first call starts
        // from index 0.
        if (hasShowSplash) {
            return;
        }
        hasShowSplash = true;
        showSplashAnim(0);
    }

    public void showSplashAnim(final int index) {
        Log.e("GalaLogManager", "GalaBaseInitActivity:showSplashAnim");
        // index must be a valid position; showSplash is reached only with a non-empty array and
        // recursion stops at length - 1.
        final View layoutView = getLayoutInflater().inflate(splashLayoutIds[index], null);
        // Seven alpha keyframes over 2000 ms give six ~333 ms segments: fade in during the first,
        // fully visible for about 1333 ms, fade out in the last.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(layoutView,
                "alpha", 0f, 1f, 1f, 1f, 1f, 1f, 0f);
        objectAnimator.setDuration(2000);
        objectAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The view is added when the animation starts, so it appears at alpha 0 rather
                // than popping in before the fade.
                addContentView(layoutView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) layoutView.getParent()).removeView(layoutView);
                // Example with three ids: index 0 and 1 start the next layout; index 2 ends the
                // sequence and continues to SDK and game init.
                if (index < splashLayoutIds.length - 1) {
                    showSplashAnim(index + 1);
                } else {
                    initGameAndSdk();

                    // Same lock rule as jumpToGame, applied once the last splash layout has faded
                    // out.
                    if (isLock == 0) {
                        finish();
                    }
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        objectAnimator.start();
    }

    /**
     * 返回当前应用中类名以指定后缀结尾的第一个 Activity 名称
     *
     * @param context
     * @param pkg 类名后缀
     * @return Activity类名，未找到返回空字符串
     */
    public static String getActivities(Context context, String pkg) {
        // Returns the first declared activity whose full class name ends with the suffix; no match
        // or any exception, such as a package declaring no activities, yields an empty string.
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo;
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            for (ActivityInfo ai : packageInfo.activities) {
                if (ai.name.endsWith(pkg)) {
                    return ai.name;
                }
            }
        } catch (Exception e) {
            Log.e("GalaLogManager", GalaLogManager.getThrowableStackTrace(e));
        }
        return "";
    }

    private void initGameAndSdk() {
        Log.e("GalaLogManager", "GalaBaseInitActivity:initGameAndSdk");

        DeviceInfoUtil.getAndroidID(this);

        // 执行SDK初始化
        initSDK();

        Method readyMethod = null;
        // Null here when the reflective class was not found or this is not the instance that
        // loaded it; the game then starts immediately.
        if (initHelperClass != null) {
            try {
                readyMethod = initHelperClass.getMethod("isReady");
            } catch (NoSuchMethodException e) {
                GalaLogManager.e(e);
            }
        }
        if (null != readyMethod) {
            final long startTimeMillis = System.currentTimeMillis();
            final Handler handler = new Handler(Looper.getMainLooper());
            final Method finalReadyMethod = readyMethod;
            // 轮询 isReady，最多等待 200ms 后进入游戏
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The first run is posted immediately; once 200 ms have passed since
                    // scheduling, the game starts whether ready or not.
                    if (System.currentTimeMillis() - startTimeMillis >= 200) {
                        jumpToGame();
                    } else {
                        boolean isReady = false;
                        try {
                            Object result = finalReadyMethod.invoke(null);
                            if (result != null) {
                                // A null result counts as not ready; a non-boolean result throws
                                // inside the try and also counts as not ready.
                                isReady = (boolean) result;
                            }
                        } catch (Exception e) {
                            GalaLogManager.e(e);
                        }
                        if (isReady) {
                            jumpToGame();
                        } else {
                            // Re-posts every 10 ms on the main looper, so a check that never
                            // becomes ready gives roughly 20 attempts before the timeout branch.
                            handler.postDelayed(this, 10);
                        }
                    }
                }
            });
        } else {
            jumpToGame();
        }
    }

    private void initSDK() {
        initSdksAfterConsent(this);
    }

    /**
     * 通用 SDK 初始化。宿主走合规流程（用户点「同意」后 {@link GalaBaseInitActivity} 的
     * initSDK）和绕过 InitActivity 的分支（{@link #tryInitSdksOnBypassStart}）
     * 都调用本方法完成第三方 SDK 的初始化。内部通过 {@code hasInitSDK} 标记保证幂等。
     *
     * @param ctx 任意 Activity 实例
     */
    public static void initSdksAfterConsent(Activity ctx) {
        // Shared by the consent path and the bypass path; the first caller does the work and every
        // later call returns at once.
        if (hasInitSDK) {
            return;
        }

        // Set before any SDK starts, so an exception thrown partway through leaves the flag true
        // and the remaining SDKs are not retried.
        hasInitSDK = true;

        Log.e("GalaLogManager", "GalaBaseInitActivity:initSDK");
        GalaLogManager.LogD("----第三方SDK初始化 start----");

        // msa sdk初始化
        if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.msasdk.MSAManager")) {
            MSAManager.getInstance().GetDeviceIds(ctx, null);
        }

        // 初始化基座配置及追踪SDK
        GalaBaseSdkConfig.getInstance().init(ctx.getApplication());
        GalaBaseSdkConfig.getInstance().initTraceSdk(ctx);

        PreviousProcessExitMonitor.initializeAfterConsent(ctx.getApplication());

        // 确认用户同意后补做小米预下载初始化
        GalaBaseApplication.initializeXiaomiPreDownloadIfNeeded(ctx.getApplication());

        //初始化toponSDK
        if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.topon.TopOnManager")) {
            TopOnManager.getInstance().init(ctx);
        }

        //初始化易盾HTPSDK
        if (ClassUtil.checkIfExistsClass("com.rendario.yidunhtp.YiDunHTPManager")) {
            YiDunHTPManager.getInstance().init(ctx.getApplication());
        }

        // 崩溃上报平台互斥选择：
        // - 单平台接入：直接初始化该平台，不读开关
        // - 双平台接入：读 crashReportProductV2 判定；空值默认 BuglyPro，非法非空值两者都不启用
        boolean buglyPresent = ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.bugly.GalaBuglyManager");
        boolean sentryPresent = ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.sentry.GalaSentryManager");
        // 仅双平台接入时才读开关，其他状态传 null
        String rawValue = (buglyPresent && sentryPresent)
                ? SharedPreferenceManager.getString("crashReportProductV2", "", ctx)
                : null;
        CrashReportSelector.Product selected =
                CrashReportSelector.select(buglyPresent, sentryPresent, rawValue);
        logCrashReportSelection(buglyPresent, sentryPresent, rawValue, selected);

        // A NONE selection starts neither reporter.
        if (selected == CrashReportSelector.Product.BUGLY) {
            GalaBuglyManager.init(ctx.getApplication());
        } else if (selected == CrashReportSelector.Product.SENTRY) {
            GalaSentryManager.init(ctx);
        }

        GalaLogManager.LogD("----第三方SDK初始化 end----");
    }

    /**
     * Builds one diagnostic line describing how the crash reporter was chosen; the source and
     * reason branches mirror the selector's documented rules and do not affect the choice.
     */
    private static void logCrashReportSelection(boolean buglyPresent,
                                                boolean sentryPresent,
                                                String rawValue,
                                                CrashReportSelector.Product selected) {
        boolean switchRead = buglyPresent && sentryPresent;
        // Any Throwable from building or writing the log is swallowed so logging can never
        // interrupt SDK initialization.
        try {
            String source;
            String reason;
            if (switchRead) {
                if (rawValue == null || rawValue.isEmpty()) {
                    source = "default";
                    reason = "双平台已接入，新开关未设置或为空，默认使用 BuglyPro";
                } else if (selected == CrashReportSelector.Product.NONE) {
                    source = "invalid_switch";
                    reason = "双平台已接入，新开关为非法非空值，两个平台均不启用";
                } else {
                    source = "switch";
                    reason = "双平台已接入，按新开关选择";
                }
            } else if (!buglyPresent && !sentryPresent) {
                source = "no_provider";
                reason = "未接入任何崩溃平台，不读取开关，也不初始化";
            } else {
                source = "single_provider";
                reason = "仅接入 " + (buglyPresent ? "BuglyPro" : "Sentry") + "，不读取开关";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("CrashReportSelector phase=select")
              .append(" hasBugly=").append(buglyPresent)
              .append(" hasSentry=").append(sentryPresent)
              .append(" key=crashReportProductV2")
              .append(" switchRead=").append(switchRead)
              .append(" value=").append(switchRead
                      ? (rawValue == null ? "null" : JSONObject.quote(rawValue))
                      : "<not_read>")
              .append(" source=").append(source)
              .append(" selected=").append(selected)
              .append(" reason=").append(reason);
            GalaLogManager.LogD(sb.toString());
        } catch (Throwable ignore) {
        }
    }

    /**
     * 查询 {@link #initSdksAfterConsent} 是否已执行。
     */
    public static boolean hasInitializedSdks() {
        // Reflects the process-wide flag, so it stays true after any instance finishes.
        return hasInitSDK;
    }

    /**
     * 绕过入口补初始化。启动未经过 InitActivity 时，若用户已同意合规、进程为主进程、
     * 第三方 SDK 尚未初始化，则上传一条诊断日志并立即补做初始化。其他情况为 no-op。
     *
     * @param ctx 可能为 null；null 时直接返回
     */
    public static void tryInitSdksOnBypassStart(Activity ctx) {
        // Checks run from cheapest to costliest: null context, already initialized, non-main
        // process, then the stored consent flag.
        if (ctx == null) {
            return;
        }
        if (hasInitSDK) {
            return;
        }
        if (!ProcessHelper.isMainProcess(ctx)) {
            return;
        }
        // 仅对已同意合规的用户补初始化。
        if (!SharedPreferenceManager.getBoolean("agreements_approved", false, ctx)) {
            return;
        }

        // 上报诊断信息，帮助排查"未经过 InitActivity 就被带入游戏"的入口。
        String tempString = "检测到绕过 InitActivity 的恢复型启动(" + ctx.getLocalClassName() + "), 补初始化隐私后SDK\n"
                + GalaActivityLifecycleCallbacks.collectNecessaryInfo(ctx);
        // The upload happens only on the path that actually triggers initialization, once per
        // process at most, because hasInitSDK is set right after.
        LogManager.uploadLogDirectly(tempString, "平台异常打点");

        initSdksAfterConsent(ctx);
    }

    /**
     * The lifecycle overrides below only log each transition before calling the superclass.
     */
    @Override
    protected void onStart() {
        Log.e("GalaLogManager", "GalaBaseInitActivity:onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.e("GalaLogManager", "GalaBaseInitActivity:onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.e("GalaLogManager", "GalaBaseInitActivity:onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.e("GalaLogManager", "GalaBaseInitActivity:onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.e("GalaLogManager", "GalaBaseInitActivity:onStop");
        super.onStop();
    }
}
