/*
 * Keeps a single process-wide registry that maps string keys to GalaSdkIFunction handlers, filled
 * with default handlers when the eager singleton is built. The game calls callFunction with a key
 * and a data string, and the handler found for that key runs with the main activity taken from
 * GalaContext. Its result comes back, with an unknown or null key and a null result both turned
 * into an empty string. Other code can add or replace handlers through
 * putAndCoverGalaBaseSdkFunction2Map at any time. A static CustomFunctionListener is kept apart
 * from the map, and this class only stores and returns it.
 */
package com.rendario.galabasesdk.base;

import android.app.Activity;

import com.rendario.galabasesdk.base.addressables.AddressablesSdkBaseAdapter;
import com.rendario.galabasesdk.base.functions.AddCalendarEventFunction;
import com.rendario.galabasesdk.base.functions.BaseUpdateUserInfoFunction;
import com.rendario.galabasesdk.base.functions.BindSocketFunction;
import com.rendario.galabasesdk.base.functions.CallVideoPlayerFunction;
import com.rendario.galabasesdk.base.functions.ChangeGyroscopeStateFunction;
import com.rendario.galabasesdk.base.functions.ChangeIconFunction;
import com.rendario.galabasesdk.base.functions.ClearCalendarEventsFunction;
import com.rendario.galabasesdk.base.functions.ClearLocalDataFunction;
import com.rendario.galabasesdk.base.functions.CloseAPPFunction;
import com.rendario.galabasesdk.base.functions.CloseNewWebFunction;
import com.rendario.galabasesdk.base.functions.CloseWebCommunityFunction;
import com.rendario.galabasesdk.base.functions.CopyFile2PathFunction;
import com.rendario.galabasesdk.base.functions.CustomFunction;
import com.rendario.galabasesdk.base.functions.DeleteCalendarEventFunction;
import com.rendario.galabasesdk.base.functions.DeleteDirectoryOrFileFunction;
import com.rendario.galabasesdk.base.functions.FileInformationFunction;
import com.rendario.galabasesdk.base.functions.FindFileByMd5Function;
import com.rendario.galabasesdk.base.functions.FindFileByUrlFileLengthFunction;
import com.rendario.galabasesdk.base.functions.GetAttributionFunction;
import com.rendario.galabasesdk.base.functions.GetDeviceSystemInfoFunction;
import com.rendario.galabasesdk.base.functions.GetDownloadFileSizeFunction;
import com.rendario.galabasesdk.base.functions.GetLocationInfoFunction;
import com.rendario.galabasesdk.base.functions.GetMediaFilesFunction;
import com.rendario.galabasesdk.base.functions.GetNetworkInfoFunction;
import com.rendario.galabasesdk.base.functions.GetSignatureInfoFunction;
import com.rendario.galabasesdk.base.functions.GetStartWayFunction;
import com.rendario.galabasesdk.base.functions.GetSystemUsageInfoFunction;
import com.rendario.galabasesdk.base.functions.GetVersionInfoByPackageNameFunction;
import com.rendario.galabasesdk.base.functions.InitSDKFunction;
import com.rendario.galabasesdk.base.functions.JumpAppFunction;
import com.rendario.galabasesdk.base.functions.LoginFunction;
import com.rendario.galabasesdk.base.functions.NetworkMtrTestFunction;
import com.rendario.galabasesdk.base.functions.OpenInternalBrowserFunction;
import com.rendario.galabasesdk.base.functions.OpenNewWebFunction;
import com.rendario.galabasesdk.base.functions.OpenWebCommunityFunction;
import com.rendario.galabasesdk.base.functions.PatchFunction;
import com.rendario.galabasesdk.base.functions.PayFunction;
import com.rendario.galabasesdk.base.functions.QuickAuthLoginFunction;
import com.rendario.galabasesdk.base.functions.RewardVideoFunction;
import com.rendario.galabasesdk.base.functions.SetNewWebVisibilityFunction;
import com.rendario.galabasesdk.base.functions.SetTagFunction;
import com.rendario.galabasesdk.base.functions.ShareFunction;
import com.rendario.galabasesdk.base.functions.StartDownloadFunction;
import com.rendario.galabasesdk.base.functions.StartNetworkMonitoringFunction;
import com.rendario.galabasesdk.base.functions.StopNetworkMonitoringFunction;
import com.rendario.galabasesdk.base.functions.TraceFunction;
import com.rendario.galabasesdk.base.functions.UnityCallWebFunction;
import com.rendario.galabasesdk.base.functions.UpdateNotificationFunction;
import com.rendario.galabasesdk.base.functions.UploadGameFilesToOss;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.logmanageradapter.SdkLogFunction;
import com.rendario.galabasesdk.logmanageradapter.SdkLogTAFunction;
import com.rendario.galarecord.RequestRecordingFunction;
import com.rendario.galarecord.StartRecordingFunction;
import com.rendario.galarecord.StopRecordingFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's functions by key. The game calls {@link #callFunction}; channels replace the default
 * function of a key with their own.
 */
public class GalaBaseSdkManager {
    /**
     * Built eagerly during class initialization, so the constructor's registrations and the
     * addressables setup run the first time the class is touched, including through the static
     * listener accessors.
     */
    private static final GalaBaseSdkManager INSTANCE = new GalaBaseSdkManager();
    /**
     * Null until setCustomFunctionListener is called; it does not depend on INSTANCE or on the
     * function map.
     */
    private static CustomFunctionListener customFunctionListener;
    /**
     * A ConcurrentHashMap lets callFunction look handlers up while other threads replace entries,
     * without external locking; it rejects null keys and null values.
     */
    private final Map<String, GalaSdkIFunction> functions = new ConcurrentHashMap<>();

    /** Answers the game's gala_base_custom_function calls. */
    public interface CustomFunctionListener {
        Object onEvent(String functionName, String parameter);
    }

    /**
     * Registers each default handler with put, which overwrites, so if two registrations ever
     * shared a key the later one would win. This runs exactly once, because the private
     * constructor is only invoked for INSTANCE.
     */
    private GalaBaseSdkManager() {
        functions.put(GalaSdkFunctionKeys.FUNCTION_SDK_UPDATE_USERINFO, new BaseUpdateUserInfoFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_SDK_TRACE, new TraceFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_CUSTOM_FUNCTION, new CustomFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_JUMP_APP, new JumpAppFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GET_SYSTEM_USAGE_INFO, new GetSystemUsageInfoFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_CUSTOM_APP_START_WAY, new GetStartWayFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_CHANGEGYROSCOPE, new ChangeGyroscopeStateFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_CHANGE_ICON, new ChangeIconFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_CLOSE_APP, new CloseAPPFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_COPY_FILE_2_PATH, new CopyFile2PathFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_DELETE_DIRECTORY_OR_FILE, new DeleteDirectoryOrFileFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_FILE_INFORMATION, new FileInformationFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_FIND_FILE_BY_MD5, new FindFileByMd5Function());
        functions.put(GalaSdkFunctionKeys.FUNCTION_FIND_FILE_BY_URL_LENGTH, new FindFileByUrlFileLengthFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GET_DOWNLOAD_FILE_SIZE, new GetDownloadFileSizeFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GETMEDIAFILES, new GetMediaFilesFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GET_NETWORK_INFO, new GetNetworkInfoFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GET_SIGNATURE_INFO, new GetSignatureInfoFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GET_VERSION_INFO_BY_PACKAGE_NAME, new GetVersionInfoByPackageNameFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GALA_PATCH, new PatchFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_SDK_AD_REWARD_VIDEO, new RewardVideoFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_SET_LOG_TAG, new SetTagFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_START_DOWNLOAD, new StartDownloadFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_ADD_CALENDAR_EVENT, new AddCalendarEventFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_DELETE_CALENDAR_EVENT, new DeleteCalendarEventFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_CLEAR_CALENDAR_EVENTS, new ClearCalendarEventsFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_CLEAR_LOCAL_DATA, new ClearLocalDataFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GET_LOCATION_INFO, new GetLocationInfoFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_OPEN_INTERNAL_BROWSER, new OpenInternalBrowserFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_OPEN_NEW_WEB, new OpenNewWebFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_OPEN_WEB_COMMUNITY, new OpenWebCommunityFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_SDK_PAY, new PayFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_QUICK_AUTH_LOGIN, new QuickAuthLoginFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_SDK_SHARE, new ShareFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_UPATENOTIFICATION, new UpdateNotificationFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_BIND_SOCKET, new BindSocketFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GET_ATTRIBUTION_DATA, new GetAttributionFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_GETDEVICEIDINFO, new GetDeviceSystemInfoFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_INIT_SDK, new InitSDKFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_SDK_LOGIN, new LoginFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_NETWORK_MTR_TEST, new NetworkMtrTestFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_START_NETWORK_MONITORING, new StartNetworkMonitoringFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_STOP_NETWORK_MONITORING, new StopNetworkMonitoringFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_UPLOAD_ANY_FILE, new UploadGameFilesToOss());
        // The four addressables keys (only when the runtime is present); events go to the game,
        // technical diagnostics to the SDK log.
        AddressablesSdkBaseAdapter.install(this);
        // The game-event listener is set right after install, while the singleton is still being
        // built, so it is in place before any caller can reach the instance.
        AddressablesSdkBaseAdapter.setEventListener(GalaBaseSdkInteractionHelper::dispatchEventToGame);
        // The event is joined to the prefix by string concatenation, so its toString supplies the
        // text, and a null event is logged as "addressables null".
        AddressablesSdkBaseAdapter.setTechnicalEventReporter(event -> GalaLogManager.LogW("addressables " + event));
        functions.put(GalaSdkFunctionKeys.FUNCTION_CLOSE_NEW_WEB, new CloseNewWebFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_SET_NEW_WEB_VISIBILITY, new SetNewWebVisibilityFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_UNITY_CALL_WEB, new UnityCallWebFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_CLOSE_WEB_COMMUNITY, new CloseWebCommunityFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_CALL_VIDEO_PLAYER, new CallVideoPlayerFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_SDK_LOG, new SdkLogFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_SDK_LOG_TA, new SdkLogTAFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_REQUEST_RECORDING, new RequestRecordingFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_START_RECORDING, new StartRecordingFunction());
        functions.put(GalaSdkFunctionKeys.FUNCTION_STOP_RECORDING, new StopRecordingFunction());
    }

    /**
     * Never returns null, since INSTANCE is assigned during class initialization before any caller
     * can run.
     */
    public static GalaBaseSdkManager getGalaBaseSdkManagerInstance() {
        return INSTANCE;
    }

    /**
     * Returns the listener last set, or null if none has been set yet or it was cleared with null.
     */
    public static CustomFunctionListener getCustomFunctionListener() {
        return customFunctionListener;
    }

    /**
     * Only one listener is kept: a second call drops the first, and passing null clears it.
     */
    public static void setCustomFunctionListener(CustomFunctionListener listener) {
        customFunctionListener = listener;
    }

    /**
     * Adds the handler, or replaces the one already under key; the next callFunction with that key
     * runs the new handler. A null key or function throws NullPointerException from the map.
     */
    public void putAndCoverGalaBaseSdkFunction2Map(String key, GalaSdkIFunction function) {
        functions.put(key, function);
    }

    /**
     * Returns the handler mapped to key right now, or null when none is registered. Unlike
     * callFunction, a null key here throws NullPointerException from the map.
     */
    public GalaSdkIFunction getGalaBaseSdkFunction(String key) {
        return functions.get(key);
    }

    /**
     * The game's entry: runs the function of the key with the game activity and returns its
     * answer, or "" for an unknown key.
     */
    public Object callFunction(String key, String data) {
        // The key is checked for null before get, because ConcurrentHashMap.get throws on a null
        // key; a null key is therefore treated the same as an unknown one.
        GalaSdkIFunction function = key == null ? null : functions.get(key);
        if (function == null) {
            GalaLogManager.LogE("no SDK function for key " + key);
            // An empty string instead of null keeps the game's answer non-null. For example,
            // callFunction(null, "x") logs "no SDK function for key null" and returns "".
            return "";
        }
        // The main activity is passed only when GalaContext.mainActivityContext is an Activity; if
        // it is an application context or still null, the handler receives a null activity.
        Activity activity = GalaContext.mainActivityContext instanceof Activity ? (Activity) GalaContext.mainActivityContext : null;
        // The handler runs on the caller's thread, and nothing here catches its exceptions, so any
        // it throws reach the game's caller.
        Object result = function.call(data, activity);
        // Mapping a null result to "" means the game gets the same answer for an unknown key and
        // for a handler that returned null.
        return result == null ? "" : result;
    }
}
