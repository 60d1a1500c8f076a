/*
 * Launches a system gallery picker or the camera for images and videos, then, in the
 * activity-result callback, turns what came back into a local file and dispatches a success event
 * carrying a file URI, or a failure event. The entry points store static state: a weak activity
 * reference, the current chooseType and, for camera captures, the target file.
 * chooseImageOnActivityResult reads that state, so it only makes sense after chooseFile or
 * chooseFileWithMimeType. Gallery launches try a document picker on one device brand, then the
 * system photo picker on API 30 and up, then either an ACTION_PICK path ("old") or an
 * ACTION_GET_CONTENT path ("new"). The choice between old and new is made per media type by a
 * ChooseWayHandler, which counts failures for each way and saves the last successful way in shared
 * preferences.
 */
package com.rendario.galabasesdk.base.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.dataProcessing.GalaFileProvider;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so only one selection can be tracked at a time. A second launch
 * overwrites chooseType and the camera files before the first result is handled.
 */
public class MediaFileChooser {
    private static final String TAG = "MediaFileChooser";
    // 获取图片视频都用这一个
    public static final int REQUESTCODE_GETMEDIAFILES = 0x1001;

    /**
     * These five values are the mediaType strings that chooseFile accepts. They also key
     * chooseWayHandlerMap and prefix the preference key "<type>_choose_way".
     */
    public static final String IMAGE_FROM_GALLERY = "IMAGE_FROM_GALLERY";
    public static final String VIDEO_FROM_GALLERY = "VIDEO_FROM_GALLERY";
    public static final String ALL_FROM_GALLERY = "ALL_FROM_GALLERY";
    public static final String IMAGE_FROM_CAMERA = "IMAGE_FROM_CAMERA";
    public static final String VIDEO_FROM_CAMERA = "VIDEO_FROM_CAMERA";

    /**
     * Both are handed to the camera as EXTRA_OUTPUT. captureFromCamera sets both to null before
     * creating one, and the result handler checks whether the file matching chooseType exists.
     */
    private static File imageFromCameraFile;
    private static File videoFromCameraFile;

    /**
     * Held weakly so the static field does not keep a finished activity alive. Once the activity
     * is collected, getActivity returns null and the result handler reports failure.
     */
    private static WeakReference<Activity> activityWeakReference;

    /**
     * Clears the old reference before replacing it, so the previous activity can no longer be
     * reached through it.
     */
    private static void setActivity(Activity activity) {
        if (activityWeakReference != null) {
            activityWeakReference.clear();
        }

        activityWeakReference = new WeakReference<>(activity);
    }

    private static Activity getActivity() {
        if (activityWeakReference == null) return null;

        return activityWeakReference.get();
    }

    // 每种选择类型对应的选择方式记录
    private static final Map<String, ChooseWayHandler> chooseWayHandlerMap = new HashMap<>();


    // 当前的选择的选择类型
    private static String chooseType = "";


    /**
     * 选择图片or视频
     */
    public static void chooseFile(Activity activity, String mediaType) {
        // Bad input is reported through the failure event instead of an exception. In that case
        // chooseType and the activity reference keep their previous values.
        if (activity == null || TextUtils.isEmpty(mediaType)) {
            notifyGameChooseMediaFailed();
            return;
        }
        // Stored before any launch, because the result callback has no other way to reach the
        // activity.
        setActivity(activity);

        // Set before dispatching, because chooseImageOnActivityResult branches on this value when
        // the result arrives.
        chooseType = mediaType;
        switch (mediaType) {
            case IMAGE_FROM_CAMERA:
            case VIDEO_FROM_CAMERA:
                captureFromCamera(activity, mediaType);
                break;
            case VIDEO_FROM_GALLERY:
                pickFromGallery(activity, mediaType, "video/*");
                break;
            case ALL_FROM_GALLERY:
                pickFromGallery(activity, mediaType, "*/*");
                break;
            case IMAGE_FROM_GALLERY:
                pickFromGallery(activity, mediaType, "image/*");
                break;
            default:
                notifyGameChooseMediaFailed();
        }
    }

    /**
     * 按 mimeType 选择文件
     *
     * @param mimeType 文件类型
     * @return 是否调用了系统UI拉起选择界面
     */
    public static boolean chooseFileWithMimeType(Activity activity, String mimeType, int callBackId) {
        // Unlike chooseFile, this returns false and fires no failure event, so the caller must
        // handle the outcome itself.
        if (activity == null) {
            return false;
        }

        boolean canOpen = false;

        String mediaType;
        if (mimeType == null || mimeType.equals("*/*")) {
            mediaType = ALL_FROM_GALLERY;
            mimeType = "*/*";
        } else if (mimeType.startsWith("image/")) {
            mediaType = IMAGE_FROM_GALLERY;
        } else if (mimeType.startsWith("video/")) {
            mediaType = VIDEO_FROM_GALLERY;
        } else {
            return false;
        }

        // Recorded so that the result handler and the markCurrentChooseType methods charge this
        // type's handler. Fetching the handler here also loads its saved way from preferences.
        chooseType = mediaType;
        ChooseWayHandler chooseWayHandler = getChooseWayHandler(activity, mediaType);

        // Launch order: document picker on one brand, then the photo picker, then the old or new
        // way. The first launch that succeeds ends the method with true.
        boolean saf = chooseFileWithSAF(activity, mimeType, callBackId);
        // 如果saf成功了，就用saf的方式
        if (saf) {
            return true;
        }

        if (chooseFileAboveAndroid13(activity, mimeType, callBackId)) {
            return true;
        }

        // isNewWay chooses between the two fallback intents using this media type's failure counts
        // and saved success.
        if (chooseWayHandler.isNewWay()) {
            canOpen = chooseFileInNewWay(activity, mimeType, callBackId);
        } else {
            canOpen = chooseFileInOldWay(activity, mediaType, mimeType, callBackId);
        }

        return canOpen;
    }

    /**
     * 分之后  不同选择方式执行不通的选择功能
     *
     * @param activity  当前activity
     * @param mediaType 本次选择的方式类型
     * @param mimeType  指定文件类型
     */
    private static void pickFromGallery(Activity activity, String mediaType, String mimeType) {
        // Same order of attempts as chooseFileWithMimeType, but with the shared request code, and
        // a failure event is fired when nothing could be launched.
        ChooseWayHandler chooseWayHandler = getChooseWayHandler(activity, mediaType);

        boolean saf = chooseFileWithSAF(activity, mimeType, REQUESTCODE_GETMEDIAFILES);
        // 如果saf成功了，就用saf的方式
        if (saf) {
            return;
        }

        if (chooseFileAboveAndroid13(activity, mimeType, REQUESTCODE_GETMEDIAFILES)) {
            return;
        }

        boolean canOpen;
        if (chooseWayHandler.isNewWay()) {
            canOpen = chooseFileInNewWay(activity, mimeType, REQUESTCODE_GETMEDIAFILES);
        } else {
            canOpen = chooseFileInOldWay(activity, mediaType, mimeType, REQUESTCODE_GETMEDIAFILES);
        }
        if (!canOpen) {
            notifyGameChooseMediaFailed();
        }
    }

    /**
     * 优先使用SAF的方式
     */
    private static boolean chooseFileWithSAF(Activity activity, String mimeType, int reqCode) {
        // samsung 机型使用 SAF 方式，出现异常则返回 false 改用其他方式选择
        if ("samsung".equalsIgnoreCase(Build.BRAND)) {
            // ACTION_OPEN_DOCUMENT opens the Storage Access Framework picker. There is no resolve
            // check here; a missing handler surfaces as the exception caught below, which makes
            // the method return false.
            Intent intentSamsung = new Intent("android.intent.action.OPEN_DOCUMENT");
            intentSamsung.setType(mimeType);

            try {
                activity.startActivityForResult(intentSamsung, reqCode);
                return true;
            } catch (Exception ignored) {
                GalaLogManager.i(TAG, "chooseFileWithSAF failed", ignored);
            }
        }
        return false;
    }

    /**
     * API 30 及以上优先尝试系统图片/视频选择（Photo Picker），不可用或失败时返回 false 走现有分支
     */
    private static boolean chooseFileAboveAndroid13(Activity activity, String mimeType, int reqCode) {
        // Runs only on API 30 and above. Resolving ACTION_PICK_IMAGES first lets a device without
        // the photo picker fall through without throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent photoPicker = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (!"*/*".equals(mimeType)) {
                photoPicker.setType(mimeType);
            }
            try {
                if (photoPicker.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(photoPicker, reqCode);
                    GalaLogManager.d(TAG, "Photo Picker (ACTION_PICK_IMAGES) started, mimeType=" + mimeType);
                    return true;
                }
                GalaLogManager.d(TAG, "Photo Picker not available on this device (API " + Build.VERSION.SDK_INT + "), fallback");
            } catch (Exception e) {
                GalaLogManager.e(TAG, "Photo Picker launch failed, fallback: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * 使用相机拍摄
     *
     * @param activity 当前activity
     * @param mimeType 选择类型（IMAGE_FROM_CAMERA / VIDEO_FROM_CAMERA）
     */
    private static void captureFromCamera(Activity activity, String mimeType) {
        // 图片文件 Uri
        Uri fileUri = null;

        // 记录生成的临时文件，根据图片视频类型，生成不同后缀的文件
        imageFromCameraFile = null;
        videoFromCameraFile = null;

        // 打开相机
        Intent intentCamera = null;
        // The parameter holds IMAGE_FROM_CAMERA or VIDEO_FROM_CAMERA, not a MIME type. Any other
        // value leaves intentCamera null and ends in the failure event below.
        switch (mimeType) {
            case IMAGE_FROM_CAMERA:
                // Only a path is made here; the camera creates the file. A null result means the
                // app's external files directory is unavailable.
                imageFromCameraFile = MediaFileChooser.createMediaFile(activity, ".info");
                if (imageFromCameraFile == null) {
                    notifyGameChooseMediaFailed();
                    return;
                }

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();

                try {
                    fileUri = GalaFileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".galafileprovider",
                            imageFromCameraFile
                    );
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    fileUri = Uri.fromFile(imageFromCameraFile); // 获取文件的 Uri
                }

                intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full image into this Uri. That is why
                // the result handler checks imageFromCameraFile and ignores the returned intent.
                intentCamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri);
                break;
            case VIDEO_FROM_CAMERA:
                videoFromCameraFile = MediaFileChooser.createMediaFile(activity, ".video");
                if (videoFromCameraFile == null) {
                    notifyGameChooseMediaFailed();
                    return;
                }
                intentCamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // The camera writes the video into this file, whose existence the result checks.
                try {
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, GalaFileProvider.getUriForFile(activity, activity.getPackageName() + ".galafileprovider", videoFromCameraFile));
                } catch (Exception e) {
                    GalaLogManager.e(e);
                }
                break;
        }

        if (intentCamera != null) {
            try {
                // The camera's result returns through chooseImageOnActivityResult under the shared
                // request code. A launch exception falls through to the failure event.
                activity.startActivityForResult(intentCamera, REQUESTCODE_GETMEDIAFILES);// 返回到onActivityResult
                return;
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }

        notifyGameChooseMediaFailed();
    }

    /**
     * 使用老版本逻辑进行文件选择
     *
     * @return 是否能尝试拉起选择页面
     */
    private static boolean chooseFileInOldWay(Activity activity, String mediaType, String mimeType, int reqCode) {
        // Builds an ACTION_PICK intent pinned to a resolved component, with per-manufacturer
        // variants. Launching then tries up to three times: pinned, unpinned, then the new way.
        Intent intentResult = null;
        boolean canOpen = false;
        final String manufacturer = Build.MANUFACTURER;
        GalaLogManager.d(TAG, "当前机型：" + manufacturer);

        switch (mediaType) {
            case IMAGE_FROM_GALLERY:
                // Picks from the MediaStore external images collection. One manufacturer also gets
                // the MIME type set on the same data Uri.
                intentResult = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if ("huawei".equalsIgnoreCase(manufacturer)) {
                    // 华为机型额外指定 mimeType
                    intentResult.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mimeType);
                }

                // Pins the picker to a resolved activity, preferring system apps. A null component
                // leaves the intent implicit.
                intentResult.setComponent(findComponentName(activity, intentResult));
                break;
            case VIDEO_FROM_GALLERY: {
                intentResult = new Intent(Intent.ACTION_PICK);
                intentResult.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mimeType);
                ComponentName videoCompontName = findComponentName(activity, intentResult);
                if (videoCompontName == null && "realme".equals(manufacturer)) {
                    // realme 机型按 mimeType 找不到组件时，改用 */* 查找组件后再恢复 mimeType
                    intentResult.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "*/*");
                    videoCompontName = findComponentName(activity, intentResult);

                    intentResult.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mimeType);
                }

                intentResult.setComponent(videoCompontName);
                break;
            }
            case ALL_FROM_GALLERY: {
                // 设置 Intent 以打开图库应用
                // OPPO 机型通过 chooser 并指定 EXTRA_MIME_TYPES 来同时选择图片和视频
                if ("oppo".equalsIgnoreCase(manufacturer)) {
                    Intent tempIntentResult = new Intent(Intent.ACTION_PICK);
                    tempIntentResult.setType(mimeType);
                    // 直接通过 EXTRA_MIME_TYPES 指定多个MIME类型
                    tempIntentResult.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                    intentResult = Intent.createChooser(tempIntentResult, "");
                } else {
                    intentResult = new Intent(Intent.ACTION_PICK);
                    // Other devices get one type string naming both image and video wildcards.
                    intentResult.setType("image/* video/*");
                }

                intentResult.setComponent(findComponentName(activity, intentResult));
                break;
            }
            default:
        }

        // intentResult stays null only when mediaType matches no case above. The method then
        // returns false without trying the new way.
        if (intentResult != null) {
            try {
                activity.startActivityForResult(intentResult, reqCode);// 返回到onActivityResult
                canOpen = true;
            } catch (Exception e) {
                GalaLogManager.e(e);
            }

            // 上面使用指定Component的方式打开失败，再换个通用方式再试一次
            if (!canOpen && intentResult.getComponent() != null) {
                intentResult.setComponent(null);
                try {
                    activity.startActivityForResult(intentResult, reqCode);// 返回到onActivityResult
                    canOpen = true;
                } catch (Exception e) {
                    canOpen = false;
                    GalaLogManager.e(e);
                }
            }

            // After both ACTION_PICK attempts fail, the ACTION_GET_CONTENT way is tried, and its
            // outcome becomes this method's result.
            if (!canOpen) {
                // 本次没有成功，尝试使用新版本逻辑来选择一次
                return chooseFileInNewWay(activity, mimeType, reqCode);
            }
        }

        return canOpen;
    }

    /**
     * 使用新版本逻辑进行文件选择
     *
     * @return 是否能尝试拉起选择页面
     */
    private static boolean chooseFileInNewWay(Activity activity, String mimeType, int reqCode) {
        Intent intentResult = null;
        boolean canOpen = false;
        final String manufacturer = Build.MANUFACTURER;
        GalaLogManager.d(TAG, "当前机型：" + manufacturer);

        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for content that can be opened as a
        // stream. There is no component pinning or retry here; one launch either works or returns
        // false.
        intentResult = new Intent(Intent.ACTION_GET_CONTENT);
        if ("*/*".equals(mimeType)) {
            // 兼容部分机型问题
            if ("oppo".equalsIgnoreCase(manufacturer)) {
                // OPPO 机型通过 EXTRA_MIME_TYPES 指定图片和视频类型
                intentResult.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                intentResult.setType("*/*");
            } else {
                // 其他机型同时指定图片和视频类型
                intentResult.setType("image/* video/*");
            }
        } else {
            // 设置mimeType
            intentResult.setType(mimeType);
        }
        intentResult.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            activity.startActivityForResult(intentResult, reqCode);// 返回到onActivityResult
            canOpen = true;
        } catch (Exception e) {
            GalaLogManager.e(e);
        }

        return canOpen;
    }

    /**
     * 按 Intent 和 Category ，在手机中寻找具有相应功能的应用的组件。
     *
     * @param context Context
     * @param intent  指定的 Intent
     * @return 具有相应功能的应用的组件，也就是应用名称、类名等信息。
     */
    private static ComponentName findComponentName(Context context, Intent intent) {
        ComponentName resultComponent = null;

        PackageManager packageManager = context.getPackageManager();
        // MATCH_SYSTEM_ONLY limits this first lookup to activities of system apps, so a
        // preinstalled gallery wins over third-party pickers.
        ActivityInfo activityInfo = intent.resolveActivityInfo(packageManager, PackageManager.MATCH_SYSTEM_ONLY);
        if (activityInfo != null) {
            resultComponent = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
        }

        if (resultComponent == null) {
            // 使用上述方式无法找到匹配项，改用这个方法试试
            ComponentName mInfo = intent.resolveActivity(packageManager);
            if (mInfo != null) {
                resultComponent = mInfo;
            }
        }

        return resultComponent;
    }

    /**
     * 将用户选择的内容添加到配置表中，并通知游戏APP
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void chooseImageOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity comes from the weak reference stored at launch. If it has been collected,
        // only the failure event is sent.
        Activity activity = getActivity();

        if (activity == null) {
            GalaLogManager.LogE("chooseImageOnActivityResult:activity==null");
            notifyGameChooseMediaFailed();
            return;
        }

        // Which branch runs depends on chooseType from the last launch, not on requestCode.
        String mediaType = chooseType;
        ChooseWayHandler chooseWayHandler = getChooseWayHandler(activity, mediaType);
        // 如果这次选择不成功，就记录一次失败，方便下次选择的时候可以换一种方式选择
        if (resultCode != Activity.RESULT_OK) {
            chooseWayHandler.markFailed();
        }

        // Gallery results must be RESULT_OK with a non-null intent. Even then, a null data Uri
        // still ends in failure.
        if (mediaType.equals(ALL_FROM_GALLERY) || mediaType.equals(IMAGE_FROM_GALLERY) || mediaType.equals(VIDEO_FROM_GALLERY)) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                notifyGameChooseMediaFailed();
                return;
            }

            Uri uri = data.getData();
            if (uri != null) {
                try {
                    // Success is recorded as soon as a Uri comes back, before the content is read.
                    // A later copy failure therefore does not count against the way that opened
                    // the picker.
                    chooseWayHandler.markSuccess(activity);

                    // 查询名称、类型和大小
                    String[] proj = {MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.SIZE,
                            MediaStore.Images.Media.MIME_TYPE};
                    ContentResolver resolver = activity.getContentResolver();
                    // Queries name, path, size and MIME type. Columns the provider lacks come back
                    // as "" from getStringByColumnName; name, path and size are only logged.
                    Cursor cursor = resolver.query(uri, proj, null, null, null);
                    if (cursor == null) {
                        notifyGameChooseMediaFailed();
                        return;
                    }

                    String name, path, size, type;
                    try {
                        cursor.moveToFirst();
                        name = getStringByColumnName(cursor, proj[0]);
                        path = getStringByColumnName(cursor, proj[1]);
                        size = getStringByColumnName(cursor, proj[2]);
                        type = getStringByColumnName(cursor, proj[3]);
                    } finally {
                        cursor.close();
                    }

                    GalaLogManager.LogD("获取到用户选择的文件信息");
                    GalaLogManager.LogD("name:" + name);
                    GalaLogManager.LogD("path:" + path);
                    GalaLogManager.LogD("size:" + size);
                    GalaLogManager.LogD("type:" + type);

                    // 处理返回时猜出来的miniType可能为空的情况
                    if (TextUtils.isEmpty(type)) {
                        // An empty queried type falls back to the intent's type, then to
                        // ContentResolver.getType. If all are null, the type.equals below throws
                        // into the catch, which reports failure.
                        type = data.getType() != null ? data.getType() : resolver.getType(uri);
                    }

                    // GIF is rejected before the generic image test, because "image/gif" would
                    // also match contains("image").
                    if (type.equals("image/gif")) { // 不支持gif
                        notifyGameChooseMediaFailed();
                    } else if (type.contains("image")) {
                        handleImageFromGallery(activity, uri);
                    } else if (type.contains("video")) {
                        File tempDir = FileUtil.getTempDirForCopyingFiles(activity);
                        String fileName = System.currentTimeMillis() + ".mp4";
                        File outFile = new File(tempDir, fileName);
                        String outPath = outFile.getAbsolutePath();
                        boolean copied = FileUtil.saveUriToPath(activity, uri, outPath);
                        if (copied) {
                            GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_get_media_files_success", Uri.fromFile(outFile).toString());
                        } else {
                            GalaLogManager.e(TAG, "chooseImageOnActivityResult: video saveUriToPath failed, uri=" + uri);
                            notifyGameChooseMediaFailed();
                        }
                    } else {
                        GalaLogManager.e(TAG, "chooseImageOnActivityResult: unsupported type=" + type);
                        notifyGameChooseMediaFailed();
                    }
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    notifyGameChooseMediaFailed();
                }
            } else {
                notifyGameChooseMediaFailed();
            }
        } else if (mediaType.equals(IMAGE_FROM_CAMERA)) {
            // Camera results ignore resultCode and data; success depends only on whether the
            // camera wrote the target file.
            if (imageFromCameraFile.exists()) {
                GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_get_media_files_success", "file://" + imageFromCameraFile.getAbsolutePath());
            } else {
                notifyGameChooseMediaFailed();
            }
        } else if (mediaType.equals(VIDEO_FROM_CAMERA)) {
            if (videoFromCameraFile.exists()) {
                GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_get_media_files_success", "file://" + videoFromCameraFile.getAbsolutePath());
            } else {
                notifyGameChooseMediaFailed();
            }
        }
    }

    /**
     * Failure carries no payload, so listeners cannot tell which step failed.
     */
    private static void notifyGameChooseMediaFailed() {
        GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_get_media_files_fail");
    }

    /**
     * 按列名读取 cursor 当前行的字符串
     *
     * @param cursor
     * @param columnName
     * @return 内容，列不存在时返回空串
     */
    private static String getStringByColumnName(Cursor cursor, String columnName) {
        // getColumnIndex gives -1 for a column missing from the cursor; that case returns ""
        // instead of calling getString.
        int nameIndex = cursor.getColumnIndex(columnName);
        if (nameIndex == -1) {
            return "";
        } else {
            return cursor.getString(nameIndex);
        }
    }

    /**
     * 处理从相册选择的图片，直接复制为本地文件并通知游戏
     *
     * @param activity 当前 Activity
     * @param uri      用户选择的图片 Uri
     */
    private static void handleImageFromGallery(Activity activity, Uri uri) {
        // Copies the picked image into app-specific external storage, so the game gets a file path
        // instead of a content Uri it might lose access to.
        try {
            ContentResolver resolver = activity.getContentResolver();
            InputStream inputStream = resolver.openInputStream(uri);
            if (inputStream == null) {
                GalaLogManager.e(TAG, "handleImageFromGallery: ContentResolver.openInputStream returned null, uri=" + uri);
                notifyGameChooseMediaFailed();
                return;
            }

            // Same cache directory that createMediaFile uses for camera output. A null result
            // means external storage is unavailable.
            File cacheDir = activity.getExternalFilesDir("GalaBaseSDKCache");
            if (cacheDir == null) {
                IoUtil.closeQuietly(inputStream);
                GalaLogManager.e(TAG, "handleImageFromGallery: getExternalFilesDir returned null");
                notifyGameChooseMediaFailed();
                return;
            }
            if (!cacheDir.exists()) cacheDir.mkdirs();

            // Named with a millisecond timestamp and the ".info" suffix, like camera images.
            String fileName = System.currentTimeMillis() + ".info";
            File outFile = new File(cacheDir, fileName);
            String chooseGalleryPath = outFile.getAbsolutePath();

            FileOutputStream fos = null;
            boolean saved = false;
            try {
                fos = new FileOutputStream(outFile);
                // Streams in 4096-byte chunks until read returns -1. saved becomes true only after
                // the final flush, so any write error leads to the failure event.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                saved = true;
            } catch (Exception ex) {
                GalaLogManager.e(TAG, "handleImageFromGallery: write cache file failed, path=" + chooseGalleryPath);
            } finally {
                // Both streams are closed here whether or not the copy succeeded; the output
                // stream may still be null if its constructor threw.
                IoUtil.closeQuietly(fos);
                IoUtil.closeQuietly(inputStream);
            }

            if (!saved) {
                GalaLogManager.e(TAG, "handleImageFromGallery: save failed, path=" + chooseGalleryPath);
                notifyGameChooseMediaFailed();
                return;
            }

            GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_get_media_files_success", "file://" + chooseGalleryPath);
        } catch (Exception e) {
            GalaLogManager.e(TAG, "handleImageFromGallery exception: " + e.getMessage());
            notifyGameChooseMediaFailed();
        }
    }

    /**
     * 创建一个临时文件存放图片或者视频
     *
     * @param mediaFileType 文件后缀
     * @return 临时文件，外部存储目录不可用时返回 null
     */
    private static File createMediaFile(Activity activity, String mediaFileType) {
        // Example: a call with ".video" at time 1700000000000 gives "1700000000000.video" in the
        // cache directory.
        String name = System.currentTimeMillis() + mediaFileType;
        File cacheDir = activity.getExternalFilesDir("GalaBaseSDKCache");
        if (cacheDir == null) return null;

        File result = new File(cacheDir, name);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // An older file with the same name is deleted, so an existence check after capture
        // reflects only what the camera wrote.
        if (result.exists()) {
            result.delete();
        }

        return result;
    }


    private static ChooseWayHandler getChooseWayHandler(Activity activity, String mediaType) {
        // Creates one handler per media type for the life of the process. Preferences are read
        // only at creation, and the activity is used only by that constructor.
        return chooseWayHandlerMap.computeIfAbsent(mediaType, key -> new ChooseWayHandler(activity, key));
    }


    /**
     * 本次选择如果失败，就要记录一次失败到如果失败过了指定次数，那么换一种方式选择，并且调用一次
     */
    public static void markCurrentChooseTypeFailed(Activity activity) {
        // Lets callers that handle results themselves, such as with a custom request code, feed
        // outcomes into the same old/new switching.
        ChooseWayHandler chooseWayHandler = getChooseWayHandler(activity, chooseType);
        chooseWayHandler.markFailed();
    }

    /**
     * 如果本次选择成功了，那么重置掉失败次数，并且记录本次成功的类型
     */
    public static void markCurrentChooseTypeSuccess(Activity activity) {
        ChooseWayHandler chooseWayHandler = getChooseWayHandler(activity, chooseType);
        chooseWayHandler.markSuccess(activity);
    }

    /**
     * Chooses between the ACTION_PICK way and the ACTION_GET_CONTENT way for one media type,
     * switching after repeated failures. The last successful way is saved in preferences.
     */
    private static class ChooseWayHandler {
        private final String chooseType;

        private final ChooseWay oldWay = new ChooseWay();
        private final ChooseWay newWay = new ChooseWay();

        // 最大允许失败的次数，之后就会换一种选择方式来调用
        private int maxRetryCount = 2;

        /**
         * A way saved from an earlier run is marked availableBefore and raises the failure
         * threshold from 2 to 3. Only the values "old" and "new" have any effect.
         */
        ChooseWayHandler(Activity activity, String chooseType) {
            this.chooseType = chooseType;
            String way = SharedPreferenceManager.getString(chooseType + "_choose_way", "", activity);
            if ("old".equals(way)) {
                oldWay.availableBefore = true;
                // 一个以前调用成功过的方式，那么应该多一个机会去重试
                maxRetryCount += 1;
            } else if ("new".equals(way)) {
                newWay.availableBefore = true;
                // 一个以前调用成功过的方式，那么应该多一个机会去重试
                maxRetryCount += 1;
            }
        }


        /**
         * 判断当前是否应该用新的逻辑
         *
         * @return 表示当前的选择类型是否需要用新的选择方式来选择
         */
        boolean isNewWay() {
            // Trace with no saved way (threshold 2): at first, old is chosen by the final else.
            // After two old failures, the second test picks new. After two new failures, no test
            // matches and the else returns old; the next old failure makes it 3, above 2, and both
            // counts reset. A way marked available is kept on every later call, ignoring its
            // failures.
            if ((oldWay.availableBefore && oldWay.failCount < maxRetryCount) || oldWay.available) {
                return false;
            } else if (oldWay.failCount >= maxRetryCount && newWay.failCount < maxRetryCount) {
                // 根据失败次数判断
                return true;
            } else if ((newWay.availableBefore && newWay.failCount < maxRetryCount) || newWay.available) {
                return true;
            } else if (newWay.failCount >= maxRetryCount && oldWay.failCount < maxRetryCount) {
                return false;
            } else {
                // 都是有些可能因为连续几次选择成功，本次选择失败的原因导致的，那么选择哪种方式暂定为老方式
                return false;
            }
        }

        /**
         * 本次选择如果失败，就要记录一次失败到如果失败过了指定次数，那么换一种方式选择，并且调用一次
         */
        void markFailed() {
            // The failure is charged to whichever way isNewWay selects now. Only going past the
            // threshold, not reaching it, resets both counters and starts the cycle over.
            if (isNewWay()) {
                newWay.markFailed();
                if (newWay.failCount > maxRetryCount) {
                    oldWay.resetFailCount();
                    newWay.resetFailCount();

                }
            } else {
                oldWay.markFailed();
                if (oldWay.failCount > maxRetryCount) {
                    oldWay.resetFailCount();
                    newWay.resetFailCount();
                }
            }
        }

        /**
         * 如果本次选择成功了，那么重置掉失败次数，并且记录本次成功的类型
         */
        void markSuccess(Activity activity) {
            // Saves "new" or "old" under "<type>_choose_way" so handlers built later prefer it.
            // Both failure counts are then cleared.
            if (isNewWay()) {
                newWay.markSuccess();
                SharedPreferenceManager.putString(chooseType + "_choose_way", "new", activity);
            } else {
                oldWay.markSuccess();
                SharedPreferenceManager.putString(chooseType + "_choose_way", "old", activity);
            }

            oldWay.resetFailCount();
            newWay.resetFailCount();
        }
    }

    /**
     * State for one way. availableBefore comes from preferences or a success; available is set
     * only by a success in this process.
     */
    private static class ChooseWay {
        // 是否在以前的某次选择中成功了
        private boolean availableBefore = false;

        // 是否在当前流程中成功了
        private boolean available = false;

        // 失败次数
        private int failCount = 0;

        void markFailed() {
            failCount += 1;
        }

        /**
         * Setting availableBefore here means isNewWay favours this way at once, without reloading
         * preferences.
         */
        void markSuccess() {
            availableBefore = true;
            available = true;
        }

        void resetFailCount() {
            failCount = 0;
        }
    }
}
