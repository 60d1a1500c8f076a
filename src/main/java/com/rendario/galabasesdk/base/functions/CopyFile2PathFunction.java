/*
 * Copies a file or directory tree into a filesystem path on a background thread, reading from the
 * app's packaged assets or, when one exists for the current version code, from the main OBB
 * expansion archive. call parses sourcePath and targetPath, picks the source and starts the copy.
 * For each copied file, process reports its name and running index to the game, and result reports
 * the final "success" or "fail" on the same event name. The instance fields are shared between the
 * caller thread and the copy thread. isSuccess lets a failure reported during the copy suppress
 * the final success event.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CopyFile2PathFunction implements GalaSdkIFunction {

    private String sourcePath;
    private String targetPath;
    /**
     * Written by result on whichever thread reports a failure, and read by the copy thread before
     * it sends success.
     */
    private volatile boolean isSuccess = false;
    private String errorStr;
    /**
     * Running count of files reported by process in the current copy; result sets it back to 0, so
     * the next copy starts numbering at 0.
     */
    private int index = 0;
    /**
     * Chosen in call from whether the OBB file exists; this class only ever assigns it true.
     */
    private boolean loadInObb = false;


    /**
     * Sends one progress event per file before its bytes are written, with the index as a string
     * that is then advanced, so the first file reports "0", the second "1", and so on.
     */
    private void process(String fileName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("copyFileName", fileName);
            jsonObject.put("copyFileIndex", index + "");
            index++;
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_copy_file_2_path_state", jsonObject.toString());
        } catch (JSONException e) {
            GalaLogManager.e(e);
            result("fail");
        }
    }

    /**
     * Any value other than "fail" leaves isSuccess unchanged; the event carries the given string
     * as copyState.
     */
    private void result(String success) {
        if ("fail".equals(success)) {
            isSuccess = false;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("copyState", success);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_copy_file_2_path_state", jsonObject.toString());
        } catch (JSONException e) {
            if (index != 0) {
                GalaLogManager.e(e);
                result("fail");
            }
        }
        // Resetting here ties the end of one copy's numbering to the final event, whichever
        // outcome it reports.
        index = 0;
    }

    @Override
    public Object call(String data, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            sourcePath = jsonObject.getString("sourcePath");
            targetPath = jsonObject.getString("targetPath");
            //OBB
            String OBB_Path = activity.getObbDir() + File.separator + "main." + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode + "." + activity.getPackageName() + ".obb";
            // The expansion file name is built as main.<versionCode>.<packageName>.obb inside the
            // app's OBB directory; if that file exists, the copy reads from it instead of the APK
            // assets.
            if (new File(OBB_Path).isFile()) {
                GalaLogManager.LogE("OBB模式");
                loadInObb = true;
            }

            GalaLogManager.LogE("copy file:" + "sourcePath:" + sourcePath + "  targetPath:" + targetPath);
            // The copy runs off the caller's thread and call returns "" at once, so the game
            // learns the outcome only from the dispatched state events.
            new Thread() {
                @Override
                public void run() {
                    // Set before copying so that only a result("fail") during the copy can stop
                    // the success event below.
                    isSuccess = true;
                    if (loadInObb) {
                        GalaLogManager.LogE("loadInObb:" + loadInObb);
                        // OBB entries are looked up under an "assets" prefix, so a sourcePath of
                        // "res" searches the entries beneath "assets/res".
                        copyAssetsToDstByObb(activity, "assets" + File.separator + sourcePath, targetPath);
                    } else {
                        GalaLogManager.LogE("loadInObb:" + loadInObb);
                        copyAssetsToDst(activity, sourcePath, targetPath);
                    }
                    // Sent once the copy method returns, unless a failure inside it already
                    // sent its own "fail" event.
                    if (isSuccess) {
                        result("success");
                    }
                }
            }.start();
        } catch (JSONException e) {
            GalaLogManager.e(e);
            result("fail");
        } catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(e);
            result("fail");
        }
        return "";
    }

    /**
     * 将assets中的文件复制到指定文件夹
     * @param context 上下文
     * @param srcPath assets中要拷贝的文件
     * @param dstPath 要拷贝到的文件路径
     */
    private void copyAssetsToDst(Context context, String srcPath, String dstPath) {
        //获取待拷贝的文件目录
        String[] fileNames = null;
        try {
            // AssetManager.list returns the children of a directory path and an empty array for a
            // plain file, which is how this method tells directories from files.
            fileNames = context.getAssets().list(srcPath);
            if (fileNames != null && fileNames.length > 0) {
                //创建以文件夹名称命名的目录
                File file = new File(dstPath);
                GalaLogManager.LogE("copy file:" + file.getAbsolutePath());
                if (!file.exists()) {
                    file.mkdirs();
                }
                //循环获取子文件
                for (String fileName : fileNames) {
                    // An empty srcPath means the asset root, so children are named without a
                    // leading separator.
                    if (srcPath.isEmpty()) {
                        copyAssetsToDst(context, fileName, dstPath + File.separator + fileName);
                    } else {
                        copyAssetsToDst(context, srcPath + File.separator + fileName, dstPath + File.separator + fileName);
                    }
                }
            } else {
                //如果不是文件夹会返回一个Array[0]
                File file = new File(dstPath);
                GalaLogManager.LogE("copy file:" + file.getAbsolutePath());
                // The event is sent before the asset is opened, so a file whose copy then fails
                // still appears in the progress sequence.
                process(file.getName());
                InputStream is = null;
                OutputStream os = null;
                try {
                    //创建输入流
                    is = context.getAssets().open(srcPath);
                    //创建当前要写入到的文件
                    os = new FileOutputStream(file);
                    byte[] b = new byte[1024];
                    int length = -1;
                    while((length = is.read(b)) != -1){
                        os.write(b, 0, length);
                    }
                    os.flush();//清理缓冲区

                }catch (Exception e){
                    // A failure on one file is reported, but the caller's loop goes on with the
                    // remaining siblings; the final success event is still suppressed because
                    // result cleared isSuccess.
                    GalaLogManager.e(e);
                    result("fail");
                }finally {
                    IoUtil.closeQuietly(is);
                    IoUtil.closeQuietly(os);
                }

            }
        }catch (Exception e){
            GalaLogManager.e(e);
            result("fail");
        }
    }

    /**
     * Copies every entry that ZipResourceFile lists under assetDir from the OBB archive into dir,
     * rebuilding the path below the prefix. Unlike the asset copy, the inner try has no catch. The
     * first failing entry therefore ends the whole loop through the outer catch, and later entries
     * are not copied.
     */
    private void copyAssetsToDstByObb(Context context, String assetDir, String dir) {
        GalaLogManager.LogE("obb拷贝:" + assetDir);
        try {
            String OBB_Path = context.getObbDir() + File.separator + "main." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "." + context.getPackageName() + ".obb";

            ZipResourceFile ObbFile = new ZipResourceFile(OBB_Path);
            ZipResourceFile.ZipEntryRO[] ros = ObbFile.getEntriesAt(assetDir);
            GalaLogManager.LogE("length" + ros.length);
            // Entries whose CRC32 and uncompressed length are both 0 are treated as directories
            // and skipped; files still arrive as their own entries, and each one's parent folders
            // are created as it is written.
            for (ZipResourceFile.ZipEntryRO ro : ros) {
                //取出每项文件或文件夹的路径
                String srcPath = ro.mFileName;
                /**
                 * CRC32和解压后长度都是0的项视为目录
                 */
                if (ro.mCRC32 == 0L && ro.mUncompressedLength == 0L) {
                    GalaLogManager.LogE("发现一个目录, 路径是： " + srcPath + ", 跳过，不处理！");
                } else {
                    GalaLogManager.LogE("文件:" + srcPath);
                    // The entry path minus the assetDir prefix is placed under dir. For assetDir
                    // "assets/res" (10 characters) and entry "assets/res/img/a.png", substring(10)
                    // is "/img/a.png", which gives dir/img/a.png once File normalizes the doubled
                    // separator.
                    File file = new File(dir + File.separator + srcPath.substring(assetDir.length()));
                    GalaLogManager.LogE("copy file:" + file.getAbsolutePath());
                    process(file.getName());
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = ObbFile.getInputStream(srcPath);
                        os = new FileOutputStream(file);
                        byte[] b = new byte[1024];
                        int length = -1;
                        while ((length = is.read(b)) != -1) {
                            os.write(b, 0, length);
                        }
                        os.flush();//清理缓冲区
                    } finally {
                        IoUtil.closeQuietly(is);
                        IoUtil.closeQuietly(os);
                    }
                }

            }

        } catch (Exception e) {
            // Also reached when the OBB can't be opened or the package info lookup fails; either
            // reports a single "fail".
            GalaLogManager.e(e);
            result("fail");
        }
    }



}
