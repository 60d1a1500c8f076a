/*
 * Holds the string keys for SDK calls and callbacks as public static final String constants,
 * grouped by feature under banner comments, with no state and no methods. Every FUNCTION_ value
 * starts with gala_base_, while the callback values start with either gala_base_ or
 * on_base_call_back_, so the prefix alone does not show which kind a key is. Each value is a
 * literal, so it is a compile-time constant that javac copies into every class that refers to it,
 * and changing a value means recompiling those classes. Java string equality is case-sensitive, so
 * the exact case and underscores inside a value matter.
 */
package com.rendario.galabasesdk.utils.macro;

/**
 * GalaBaseSDK使用的函数key
 */
public class GalaSdkFunctionKeys {

    // SDK - 基础 - 相关函数
    public static final String FUNCTION_INIT_SDK = "gala_base_init_sdk";//初始化SDK
    public static final String FUNCTION_SDK_LOG = "gala_base_sdk_log";//日志
    public static final String FUNCTION_SDK_TOKEN = "gala_base_sdk_token";//token
    /**
     * gala_base_sdk_login is a leading substring of gala_base_sdk_login_success and
     * gala_base_sdk_login_fail further down, so only whole-string equality tells these keys apart
     * and a prefix test would not.
     */
    public static final String FUNCTION_SDK_LOGIN = "gala_base_sdk_login";//登录
    public static final String FUNCTION_SDK_LOGOUT = "gala_base_sdk_logout";//登出
    public static final String FUNCTION_SDK_TRACE = "gala_base_sdk_trace";//热云归因 崩溃

    /**
     * The value writes showcenter as one word, with no underscore between show and center.
     */
    public static final String FUNCTION_SDK_SHOWCENTER = "gala_base_sdk_showcenter";//打开账号中心
    /**
     * This is the only key in the group ending in _log_ta, and its value begins with the full
     * value of FUNCTION_SDK_LOG, another prefix overlap to keep in mind when matching keys.
     */
    public static final String FUNCTION_SDK_LOG_TA = "gala_base_sdk_log_ta";

    public static final String FUNCTION_SDK_INIT_PAY = "gala_base_sdk_init_pay";//初始化SDK - 支付
    /**
     * gala_base_sdk_pay is a leading substring of the pay_endorder, pay_create_order_parameter and
     * pay_check_login values below and of the pay_success, pay_fail and pay_cancel callback
     * values, so only an exact match separates them.
     */
    public static final String FUNCTION_SDK_PAY = "gala_base_sdk_pay";//支付
    public static final String FUNCTION_SDK_SHARE = "gala_base_sdk_share";//分享
    public static final String FUNCTION_SDK_EXIT = "gala_base_sdk_exit";//退出 SDK
    /**
     * The value is gala_base_get_device_push_token, with no sdk_ segment, so look this key up by
     * its value text rather than inferring it from the constant's name.
     */
    public static final String FUNCTION_SDK_GET_PUSH = "gala_base_get_device_push_token";//GmaeSDK-push
    public static final String FUNCTION_SDK_AD_REWARD_VIDEO = "gala_base_ad_reward_video";//广告激励
    public static final String FUNCTION_GET_ATTRIBUTION_DATA = "gala_base_get_attribution_data";//热云归因 用于广告
    public static final String FUNCTION_SDK_PARAMETER_FOR_ADS = "gala_base_sdk_parameter_for_ads";
    public static final String FUNCTION_SDK_GET_INSTALLED_APP = "gala_base_get_installed_app";//获取安装app
    /**
     * The value spells endorder as one word, while the next key writes create_order with an
     * underscore.
     */
    public static final String FUNCTION_SDK_PAY_END_ORDER = "gala_base_sdk_pay_endorder";//回复支付已完成
    public static final String FUNCTION_SDK_PAY_CREATE_ORDER_PARAMETER = "gala_base_sdk_pay_create_order_parameter";
    /**
     * Search for this key by its value text, which ends in check_login, since the constant's name
     * spells that part differently.
     */
    public static final String FUNCTION_SDK_PAY_CHECK_LIGON = "gala_base_sdk_pay_check_login";
    public static final String FUNCTION_GETDEVICEID = "gala_base_get_device_id";//获取设备ID
    /**
     * The value is gala_base_get_device_system_info and shares only the gala_base_get_device_ stem
     * with FUNCTION_GETDEVICEID.
     */
    public static final String FUNCTION_GETDEVICEIDINFO = "gala_base_get_device_system_info";//获取设备ID信息
    public static final String FUNCTION_SDK_IS_EMULATOR = "gala_base_is_emulator";//是否为模拟器
    public static final String FUNCTION_SDK_PLAY_AD_VIDEO = "gala_base_play_ad_video";
    /**
     * The start, stop and request recording values here have no sdk_ segment, while the recording
     * callbacks further down use gala_base_sdk_, for example gala_base_sdk_start_recording.
     */
    public static final String FUNCTION_START_RECORDING = "gala_base_start_recording";
    public static final String FUNCTION_STOP_RECORDING = "gala_base_stop_recording";
    public static final String FUNCTION_REQUEST_RECORDING = "gala_base_request_recording";
    public static final String FUNCTION_NETWORK_MTR_TEST = "gala_base_network_mtr_test";
    public static final String FUNCTION_COPY_FILE_2_PATH = "gala_base_copy_file_2_path";
    /**
     * FUNCTION_GET_CPU_TEMPERATURE further down is a separate key whose value differs from this
     * one only in the cpu_ word where this has device_.
     */
    public static final String FUNCTION_GET_DEVICE_TEMPERATURE = "gala_base_get_device_temperature"; // 获取设备温度
    public static final String FUNCTION_SDK_UPDATE_USERINFO = "gala_base_sdk_update_userinfo";//更新用户信息


    // 手机号快速认证
    public static final String FUNCTION_QUICK_AUTH_LOGIN = "gala_base_quick_auth_login";

    // DeviceInfo - 设备信息 - 相关函数
    public static final String FUNCTION_CALL_MODULE = "gala_base_call_module";//访问模块
    /**
     * This shares the gala_base_call_ stem with FUNCTION_CALL_MODULE, whose value is in turn a
     * leading substring of CALLBACK_CALL_GALA_MODULE_VIEW's value gala_base_call_module_callback.
     */
    public static final String FUNCTION_CALL_PHOTO_VIEWER = "gala_base_call_photo_viewer";
    //Device LOG
    public static final String FUNCTION_SET_LOG_TAG  = "gala_base_set_log_tag";//设置DeviceLog Tag

    //定位权限
    public static final String FUNCTION_GET_LOCATION_INFO  = "gala_base_get_location_info";//获取定位信息


    // Device - 硬件 - 相关函数
    public static final String FUNCTION_FILE_INFORMATION = "gala_base_file_information";//获取文件信息
    public static final String FUNCTION_CHANGE_ICON = "gala_base_change_icon";//搬动图标
    public static final String FUNCTION_INSTALL_APK = "gala_base_install_apk";//安装Apk
    public static final String FUNCTION_JUMP_APP = "gala_base_jump_app";//跳转应用
    public static final String FUNCTION_CLOSE_APP = "gala_base_close_app";//关闭应用
    /**
     * The value is gala_base_send_mail, and the constant's name is spelled differently, so search
     * for this key by its value.
     */
    public static final String FUNCTION_SENDMAINL = "gala_base_send_mail";//发送邮件
    public static final String FUNCTION_PLAYVIBRATION = "gala_base_play_vibration";//震动
    public static final String FUNCTION_CHANGEGYROSCOPE = "gala_base_change_gyroscope";//陀螺仪数据


    // GalaPathApi - 文件传输 - 相关函数
    public static final String FUNCTION_GALA_PATCH = "gala_base_patch";//文件更新


    // Native - 本地推送 - 相关函数
    public static final String FUNCTION_UPATENOTIFICATION = "gala_base_update_notification";//更新通知


    // PlatformSDK - 平台相关 - 相关函数
    public static final String FUNCTION_CALL_VIDEO_PLAYER = "gala_base_call_Video_Player";
    /**
     * Unlike FUNCTION_CALL_VIDEO_PLAYER just above, whose value contains a capital V, this value
     * is all lowercase; the capital in that one must be kept exactly, because a lowercase spelling
     * is a different string.
     */
    public static final String FUNCTION_CALL_PLATFORM_MODULE_PRELOAD = "gala_base_call_platform_module_preload";


    
    // Web - 登陆 登出 - 相关函数
    public static final String FUNCTION_UNITY_CALL_WEB = "gala_base_unity_call_web";
    public static final String FUNCTION_DELETE_DIRECTORY_OR_FILE = "gala_base_delete_directory_or_file";//删除文件夹或文件
    /**
     * The value writes localdata as one word, with no underscore.
     */
    public static final String FUNCTION_CLEAR_LOCAL_DATA = "gala_base_clear_localdata";//清除本地数据

    // UnityCallGame - 统一通道 - 相关函数
    public static final String FUNCTION_EVALUATE_INAPP = "gala_base_evaluate_inapp";//应用内评价
    /**
     * CALLBACK_GALA_GET_SIGNATURE_INFO further down uses on_base_call_back_signature_info, so the
     * two values share only their signature_info ending.
     */
    public static final String FUNCTION_GET_SIGNATURE_INFO = "gala_base_get_signature_info";//获取签名信息

    //视频通讯SDK 相关函数
    public static final String FUNCTION_BIND_SOCKET = "gala_base_bind_socket"; //IMSDK绑定Socket


    //下载
    public static final String FUNCTION_GET_DOWNLOAD_FILE_SIZE = "gala_base_get_download_file_size";// 获取下载文件的大小
    /**
     * gala_base_start_download and gala_base_cancel_download differ only in their verb segment.
     */
    public static final String FUNCTION_START_DOWNLOAD = "gala_base_start_download";// 开始下载
    public static final String FUNCTION_CANCEL_DOWNLOAD = "gala_base_cancel_download";// 取消下载

    // file path
    public static final String FUNCTION_FETCH_TXT_FOR_FILE = "gala_base_fetch_txt_for_file";//读取文件文本
    public static final String FUNCTION_FIND_FILE_BY_MD5 = "gala_base_find_file_by_md5";//在指定目录查找文件MD5是否正确
    /**
     * Its url_length wording differs from CALLBACK_GALA_CHECK_FILE_BY_URL_FILE_LENGTH_RESULT's
     * value, which says url_file_length, so the two cannot be derived from each other by a simple
     * suffix.
     */
    public static final String FUNCTION_FIND_FILE_BY_URL_LENGTH = "gala_base_find_file_by_url_length";//根据URL和length判断是否文件已经下载

    // 获取系统温度
    public static final String FUNCTION_GET_CPU_TEMPERATURE = "gala_base_get_cpu_temperature";

    /***********************     以下为Base内部的函数   ***********************/
    //Device Log manager
    public static final String CALLBACK_SDK_LOG_MANAGER_NETWORK_DATA = "gala_base_log_manager_network_data";


    // GBSDK - 登陆 - 相关回调
    public static final String CALLBACK_SDK_LOGIN_SUCCESS = "gala_base_sdk_login_success";
    public static final String CALLBACK_SDK_LOGIN_FAIL = "gala_base_sdk_login_fail";
    public static final String CALLBACK_SDK_LOGOUT_SUCCESS = "gala_base_sdk_logout_success";
    public static final String CALLBACK_SDK_EXIT_SUCCESS = "gala_base_sdk_exit_success";
    /**
     * gala_base_init_sdk_success and gala_base_init_sdk_fail begin with the full value of
     * FUNCTION_INIT_SDK, so a prefix test for that key would also match them.
     */
    public static final String CALLBACK_INITSDK_SUCCESS = "gala_base_init_sdk_success";
    public static final String CALLBACK_INITSDK_FAIL = "gala_base_init_sdk_fail";

    /**
     * These two values, together with the permitted and disallowed recording values near the end
     * of the class, share the gala_base_sdk_recording_ stem.
     */
    public static final String CALLBACK_SDK_RECORDING_SUCCESS = "gala_base_sdk_recording_success";//录屏文件获取成功回调
    public static final String CALLBACK_SDK_RECORDING_FAIL = "gala_base_sdk_recording_fail";//应用未授权录屏调用

    // GBSDK - 分享回调
    public static final String CALLBACK_SDK_SHARE_SUCCESS = "gala_base_sdk_share_success";
    public static final String CALLBACK_SDK_SHARE_FAIL = "gala_base_sdk_share_fail";

    // GBSDK - 支付回调
    public static final String CALLBACK_SDK_INITPAY_SUCCESS = "gala_base_sdk_init_pay_success";
    /**
     * The init pay success and fail values each extend FUNCTION_SDK_INIT_PAY's value by one more
     * segment.
     */
    public static final String CALLBACK_SDK_INITPAY_FAIL = "gala_base_sdk_init_pay_fail";
    public static final String CALLBACK_SDK_PAY_SUCCESS = "gala_base_sdk_pay_success";
    public static final String CALLBACK_SDK_PAY_FAIL = "gala_base_sdk_pay_fail";
    public static final String CALLBACK_SDK_PAY_CANCEL = "gala_base_sdk_pay_cancel";


    // GBSDK - 广告回调
    public static final String CALLBACK_REWARD_VIDEO_EVENT = "gala_base_reward_video_event";


    //GBSDK - 推送
    public static final String CALLBACK_GET_PUSH_TOKEN_SUCCESS = "gala_base_get_push_token_success";

    //Device
    public static final String CALLBACK_CALL_GALA_MODULE_VIEW = "gala_base_call_module_callback";
    public static final String CALLBACK_ON_UPLOAD_FILE_FAIL = "gala_base_on_upload_file_fail";
    public static final String CALLBACK_ON_UPLOAD_FILE_SUCC = "gala_base_on_upload_file_succ";

    // UnityCallGame - 统一通道 - 相关回调
    public static final String CALLBACK_DISPLAY_SIZE_CHANGED = "gala_base_display_size_changed";//当前布局尺寸
    public static final String CALLBACK_CALL_START_WAY = "gala_base_start_way_callback";//当前启动方式
    public static final String CALLBACK_CALL_SCHEME_CALL_UNITY = "gala_base_scheme_call_unity";//通过Scheme调用Unity
    public static final String CALLBACK_ON_SCREEN_ORIENTATION_CHANGE = "gala_base_on_screen_orientation_change";
    public static final String CALLBACK_MUSICPLAYERSTATE = "gala_base_music_player_state";
    public static final String CALLBACK_SDK_GYROSCOPE_CHANGE = "gala_base_sdk_gyroscope_change";//陀螺仪数据
    public static final String CALLBACK_DEVICE_LOG_OSS_EXTRA = "gala_base_device_log_oss_extra";//通知Device Log的OSS额外的数据 （GmaeSDK）
    public static final String CALLBACK_SDK_APP_NOT_INSTALLED = "gala_base_sdk_app_not_installed";
    /**
     * Alone in this group, this value starts with on_base_call_back_ instead of gala_base_.
     */
    public static final String CALLBACK_AUDIO_FOCUS_CHANGE = "on_base_call_back_audio_focus_change";//音频焦点改变回调

    // GBSDK - 抖音授权回调
    public static final String CALLBACK_DOUYIN_GBSDK_AUTH_SUCCESS = "gala_base_douyin_gbsdk_auth_code_success";
    public static final String CALLBACK_DOUYIN_GBSDK_AUTH_FAIL = "gala_base_douyin_gbsdk_auth_code_fail";
    public static final String CALLBACK_DOUYIN_GBSDK_GET_DOUYINAUTH = "gala_base_douyin_gbsdk_get_douyin_auth";
    public static final String CALLBACK_DOUYIN_GBSDK_ON_GET_BIND_RESULT = "gala_base_douyin_gbsdk_on_get_bind_result";
    public static final String CALLBACK_DOUYIN_GBSDK_ON_AUTH_EXPIRED = "gala_base_douyin_gbsdk_on_auth_expired";
    public static final String CALLBACK_DOUYIN_GBSDK_ON_SHARE_SUCCESS = "gala_base_douyin_gbsdk_on_share_success";
    public static final String CALLBACK_DOUYIN_GBSDK_ON_SHARE_FAIL = "gala_base_douyin_gbsdk_on_share_fail";
    public static final String CALLBACK_DOUYIN_GBSDK_ON_RECEIVE_REQUEST_BIND = "gala_base_douyin_gbsdk_on_receive_request_bind";

    /********************网络状态监听相关相应********************************/
    public static final String FUNCTION_START_NETWORK_MONITORING = "gala_base_start_network_monitoring";
    public static final String FUNCTION_STOP_NETWORK_MONITORING = "gala_base_stop_network_monitoring";

    /**
     * Unlike the start and stop keys above, which start with gala_base_, the three network
     * callback values use the on_base_call_back_ prefix.
     */
    public static final String CALLBACK_NETWORK_STATE_CHANGE = "on_base_call_back_network_state_change";
    public static final String CALLBACK_NETWORK_DIAGNOSE_STEP_START = "on_base_call_back_network_diagnose_step_start";
    public static final String CALLBACK_NETWORK_DIAGNOSE_STEP_END = "on_base_call_back_network_diagnose_step_end";

    /******************** Ping ********************************/
    public static final String FUNCTION_PING = "gala_base_ping";
    public static final String FUNCTION_BATCH_PING = "gala_base_batch_ping";
    /**
     * The single ping result value ends in ping_result, which is also the tail of the batch result
     * value, so a suffix test cannot tell the two apart.
     */
    public static final String CALLBACK_PING_RESULT = "on_base_call_back_ping_result";
    public static final String CALLBACK_BATCH_PING_RESULT = "on_base_call_back_batch_ping_result";

    /************** 文件选择相应 **********************************************************************/
    public static final String FUNCTION_UPLOAD_ANY_FILE = "gala_base_sdk_upload_any_file";

    /********************* OSS 上传文件 **************************/
    public static final String FUNCTION_CALL_UPLOAD_FILE = "gala_base_call_upload_file";
    public static final String CALLBACK_UPLOAD_OSS_RESULT = "on_base_call_back_upload_oss_result";

    /**********************  getNetworkInfo ************************/
    public static final String FUNCTION_GET_NETWORK_INFO = "gala_base_get_network_info";

    /********************* GetBatteryLevel getBatteryLevel *******************************/
    public static final String FUNCTION_GET_BATTERY_LEVEL = "gala_base_get_battery_level";

    /************ AddressablesDownload ****************/
    public static final String FUNCTION_CONTROL_ADDRESSABLES_GROUP_DOWNLOAD = "gala_base_control_addressables_group_download";
    public static final String FUNCTION_QUERY_ADDRESSABLES_GROUP_SIZES = "gala_base_query_addressables_group_sizes";
    public static final String FUNCTION_GET_ADDRESSABLES_DOWNLOAD_STATUS = "gala_base_get_addressables_download_status";
    public static final String FUNCTION_CONTROL_ADDRESSABLES_STARTUP_UPDATE = "gala_base_control_addressables_startup_update";
    public static final String CALLBACK_ADDRESSABLES_DOWNLOAD_EVENT = "on_base_call_back_addressables_download_event";

    /**************** Country Code ******************/
    public static final String FUNCTION_GET_COUNTRY_CODE = "gala_base_get_country_code";

    /** ******************* Patch **************************/
    public static final String CALLBACK_PATCH_SUCCESS = "on_base_call_back_patch_success";
    public static final String CALLBACK_PATCH_FAIL = "on_base_call_back_patch_fail";

    /** ******************** performance log **************************/
    public static final String FUNCTION_GET_BLUETOOTH_STATE = "gala_base_get_bluetooth_state";
    public static final String FUNCTION_GET_WIFI_FREQUENCY = "gala_base_get_wifi_frequency";

    /** ********************* system usage ********************************/
    public static final String FUNCTION_GET_SYSTEM_USAGE_INFO = "gala_base_get_system_usage_info";

    /** *********************** download callbacks ********************************/
    public static final String CALLBACK_GALA_DOWNLOAD_STATE = "on_base_call_back_download_state_changed";
    public static final String CALLBACK_GALA_GET_SIGNATURE_INFO = "on_base_call_back_signature_info";
    /**
     * The value repeats on right after the on_base_call_back_ prefix, giving
     * on_base_call_back_on_get_download_file_size, and must be kept exactly like that.
     */
    public static final String CALLBACK_GALA_GET_DOWNLOAD_FILE_SIZE = "on_base_call_back_on_get_download_file_size";
    public static final String CALLBACK_GALA_CHECK_FILE_BY_URL_FILE_LENGTH_RESULT = "on_base_call_back_check_file_by_url_file_length_result";


    /*****************************  打开/关闭交易网页  **************************************/
    public static final String FUNCTION_OPEN_WEB_COMMUNITY = "gala_base_open_web_community";
    public static final String FUNCTION_CLOSE_WEB_COMMUNITY = "gala_base_close_web_community";
    /**
     * These two callback constants use the ON_BASE_CALL_BACK_ form in their names, matching the
     * prefix of their values, rather than the CALLBACK_ names used elsewhere.
     */
    public static final String ON_BASE_CALL_BACK_WEB_COMMUNITY_OPEN = "on_base_call_back_web_community_open";
    public static final String ON_BASE_CALL_BACK_WEB_COMMUNITY_CLOSE = "on_base_call_back_web_community_close";

    /****************************   获取媒体文件   ********************************/
    public static final String FUNCTION_GETMEDIAFILES = "gala_base_get_media_files";
    /**
     * Unlike most callback values, gala_base_get_media_files_success and
     * gala_base_get_media_files_fail start with the full value of FUNCTION_GETMEDIAFILES, so a
     * prefix match on that key would also catch them.
     */
    public static final String CALLBACK_GET_MEDIA_FILES_SUCCESS = "gala_base_get_media_files_success";
    public static final String CALLBACK_GET_MEDIA_FILES_FAIL = "gala_base_get_media_files_fail";

    /************************** 获取游戏内悬浮网页 **********************************/
    public static final String FUNCTION_OPEN_NEW_WEB = "gala_base_open_new_web";
    public static final String FUNCTION_CLOSE_NEW_WEB = "gala_base_close_new_web";

    public static final String FUNCTION_SET_NEW_WEB_VISIBILITY = "gala_base_set_new_web_visibility";
    /**
     * The web_view_open and web_view_close values differ from the web_community_ callback values
     * above only in their middle word.
     */
    public static final String ON_BASE_CALL_BACK_WEB_VIEW_OPEN = "on_base_call_back_web_view_open";
    public static final String ON_BASE_CALL_BACK_WEB_VIEW_CLOSE = "on_base_call_back_web_view_close";

    /**
     * Gala Video 视频播放器
     */
    public static final String FUNCTION_CALL_OPEN_VIDEO_PLAYER_V2 = "gala_base_call_open_Video_Player_V2";//播放器开启
    /**
     * Like the open key above, this value keeps the capitals in Video_Player_V2, while the finish
     * callback below ends in a lowercase _v2.
     */
    public static final String FUNCTION_CALL_CLOSE_VIDEO_PLAYER_V2 = "gala_base_call_close_Video_Player_V2";//播放器关闭
    public static final String CALLBACK_PLAY_VIDEO_FINISH_V2  = "on_base_call_back_sdk_play_video_finish_v2"; // 视频播放结束


    /********************* Network Operator **********************/
    public static final String FUNCTION_GET_NETWORK_OPERATOR = "gala_base_get_network_operator";


    /******************** Device Info Module *********************/
    public static final String FUNCTION_GET_DEVICE_INFO = "gala_base_get_device_info";


    /******************** Addable Resource Tracking *********************/
    public static final String FUNCTION_GET_TRACKING_SDK_INFO = "gala_base_get_tracking_sdk_info";

    /******************** 品宣模块 ********************/
    //跳转内置浏览器
    public static final String FUNCTION_OPEN_INTERNAL_BROWSER = "gala_base_open_internal_browser";

    // 保存字符串到偏好设置
    public static final String FUNCTION_PREFS_SET_STRING = "gala_base_prefs_set_string";
    /**
     * The set and get values differ only in their verb segment after gala_base_prefs_.
     */
    public static final String FUNCTION_PREFS_GET_STRING = "gala_base_prefs_get_string";

    // 设置自定义打开原生APP的方法
    public static final String FUNCTION_CUSTOM_APP_START_WAY = "gala_base_app_start_way";

    public static final String FUNCTION_CUSTOM_FUNCTION = "gala_base_custom_function";

    /** 监听后台消息分发自定义函数 */
    public static final String CALLBACK_SDK_IM_SDK_EVENT = "gala_base_call_im_sdk_event";

    /******************** 加密电量 *********************/
    public static final String FUNCTION_GET_POWER_SAVE_MODE = "gala_base_get_power_save_mode";

    /******************** 加密日历 *********************/
    public static final String FUNCTION_ADD_CALENDAR_EVENT = "gala_base_add_calendar_event";
    public static final String FUNCTION_DELETE_CALENDAR_EVENT = "gala_base_delete_calendar_event";
    public static final String FUNCTION_CLEAR_CALENDAR_EVENTS = "gala_base_clear_calendar_events";

    /**
     * Each of the three calendar function values reappears here with on_base_call_back_sdk_ in
     * place of their gala_base_ prefix.
     */
    public static final String CALLBACK_ADD_CALENDAR_EVENT = "on_base_call_back_sdk_add_calendar_event";
    public static final String CALLBACK_DELETE_CALENDAR_EVENT = "on_base_call_back_sdk_delete_calendar_event";
    public static final String CALLBACK_CLEAR_CALENDAR_EVENTS = "on_base_call_back_sdk_clear_calendar_events";
    /**
     * The value is FUNCTION_COPY_FILE_2_PATH's value with _state appended, so the two differ only
     * at their end.
     */
    public static final String CALLBACK_COPY_FILE_2_PATH_STATE = "gala_base_copy_file_2_path_state";
    // 打开应用权限设置
    public static final String FUNCTION_OPEN_APP_PERMISSION_SETTINGS = "gala_base_open_app_permission_settings";
    // 设置权限授权成功回调
    public static final String CALLBACK_SDK_AUTHORIZATION_SUCCESS = "on_base_call_back_sdk_authorization_success";
    public static final String CALLBACK_SDK_AUTHORIZATION_FAIL= "on_base_call_back_sdk_authorization_fail";
    // 权限流程
    public static final String CALLBACK_GET_LOCATION_INFO = "on_base_call_back_sdk_get_location_info"; // 获取系统定位信息
    /**
     * Although the name starts with CALLBACK_, the value uses the gala_base_sdk_ prefix, not the
     * on_base_call_back_ prefix of the authorization and location callbacks just above.
     */
    public static final String CALLBACK_SDK_START_RECORDING = "gala_base_sdk_start_recording";//开始录屏
    public static final String CALLBACK_SDK_RECORDING_PERMITTED = "gala_base_sdk_recording_permitted";//应用已授权录屏调用
    public static final String CALLBACK_SDK_RECORDING_DISALLOWED= "gala_base_sdk_recording_disallowed";

    /******************** 加密隐私权限 *********************/
    public static final String FUNCTION_CHECK_IF_APP_INSTALLED = "gala_base_check_if_app_installed";// 检查应用是否安装
    public static final String FUNCTION_GET_VERSION_INFO_BY_PACKAGE_NAME = "gala_base_get_version_info_by_package_name";// 根据包名获取版本信息
    
}
