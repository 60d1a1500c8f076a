/*
 * Answers size questions in megabytes as a decimal string. GET_FILE_SIZE measures an asset file or
 * asset folder tree, and GET_AVAILABLE_SPACE_SIZE reports free space on the filesystem that holds
 * a given path. An unknown type, a JSON error or an IO error yields "".
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.os.StatFs;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInformationFunction implements GalaSdkIFunction {

    private final String GET_FILE_SIZE = "GET_FILE_SIZE";//获取文件大小
    private final String GET_AVAILABLE_SPACE_SIZE = "GET_AVAILABLE_SPACE_SIZE";//获取可用存储空间

    @Override
    public Object call(String data, Activity activity) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (GET_FILE_SIZE.equals(jsonObject.getString("type"))) {
                // A non-empty listing marks an asset directory. Its byte total is divided by
                // 1048576 with integer division, so 3,500,000 bytes reports "3" and anything under
                // 1 MB reports "0".
                if (activity.getAssets().list(jsonObject.getString("data")).length > 0) {
                    result = (getFolderSize(activity, jsonObject.getString("data")) / 1048576) + "";//将文件大小byte转为MB，1024*1024=1048576
                } else {
                    InputStream inputStream = activity.getAssets().open(jsonObject.getString("data"));
                    // For a single asset, the size is taken from InputStream.available on the
                    // opened asset stream, truncated to whole megabytes the same way.
                    result = ((inputStream.available() / (1024 * 1024))) + "";
                    inputStream.close();
                }
            } else if (GET_AVAILABLE_SPACE_SIZE.equals(jsonObject.getString("type"))) {
                StatFs stat = new StatFs(jsonObject.getString("data"));
                // Available blocks times block size: 1000 blocks of 4096 bytes is 4,096,000 bytes,
                // reported as "3".
                result = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1048576) + "";//将可用存储空间byte转为MB，1024*1024=1048576
            } else {
                result = "";
            }
        } catch (JSONException e) {
            GalaLogManager.e(e);
        } catch (IOException e) {
            GalaLogManager.e(e);
        }
        GalaLogManager.LogE("FileInformationFunction:" + result);
        return result;
    }

    /**
     * 递归获取文件夹大小
     */
    private long getFolderSize(Activity activity, String path) {
        // Sums the byte counts of every asset below path; an IOException on one path is logged and
        // that subtree counts as 0.
        long size = 0;

        try {
            if (activity.getAssets().list(path).length > 0) {
                for (String fileName : activity.getAssets().list(path)) {
                    size += getFolderSize(activity, path + File.separator + fileName);
                }
            } else {
                InputStream inputStream = activity.getAssets().open(path);
                size = inputStream.available();
                inputStream.close();
            }
        } catch (IOException e) {
            GalaLogManager.e(e);
        }
        return size;
    }
}
