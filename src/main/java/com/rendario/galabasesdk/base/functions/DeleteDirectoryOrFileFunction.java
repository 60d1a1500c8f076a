/*
 * Deletes files or a directory chosen by a JSON payload. A directory plus a comma-separated
 * fileList removes just those files in it, a directory alone is removed recursively, and a
 * fileList alone removes those files from the app's external Downloads directory. Returns "true"
 * once the chosen branch has run, even if some deletes failed. It returns "false" only when an
 * exception escapes, such as for a payload that isn't valid JSON.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;

import org.json.JSONObject;

/**
 * 根据 directory 和 fileList 参数删除指定文件或文件夹
 */
public class DeleteDirectoryOrFileFunction implements GalaSdkIFunction {
    private static final String TAG = "DeleteDirectoryOrFileFunction";

    @Override
    public Object call(String data, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // optString yields "" for a missing key, so an absent field selects the same branch as
            // an empty one.
            String directory = jsonObject.optString("directory");
            String fileList = jsonObject.optString("fileList");


            File defaultFilesDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            // 判断 directory 是否有值
            if (!TextUtils.isEmpty(directory)) {
                // 情况1：directory 有值
                File dir = new File(directory);

                // 判断 fileList 是否有值
                if (!TextUtils.isEmpty(fileList)) {
                    // 子情况1.1：fileList 有值，删除指定文件列表
                    String[] files = fileList.split(",");
                    // Entries are split on commas and trimmed, so "a.txt, b.txt" names a.txt and
                    // b.txt; empty pieces, such as the middle of "a,,b", are skipped.
                    for (String fileName : files) {
                        if (!TextUtils.isEmpty(fileName)) {
                            File fileToDelete = new File(dir, fileName.trim());
                            // Only existing regular files are deleted here; a name that refers to
                            // a subdirectory is left alone.
                            if (fileToDelete.exists() && fileToDelete.isFile()) {
                                if (fileToDelete.delete()) {
                                    GalaLogManager.i(TAG, "成功删除文件: " + fileToDelete.getAbsolutePath());
                                } else {
                                    GalaLogManager.e(TAG, "删除文件失败: " + fileToDelete.getAbsolutePath());
                                }
                            }
                        }
                    }
                } else {
                    // 子情况1.2：fileList 为空，删除整个 directory 文件夹
                    deleteDirectory(dir);
                }

            } else {
                // 情况2：directory 为空
                // 判断 fileList 是否有值
                if (!TextUtils.isEmpty(fileList)) {
                    // 子情况2.1：fileList 有值，删除默认目录下指定供删除文件
                    String[] files = fileList.split(",");
                    // Same rules as the list above, resolved against the default Downloads
                    // directory instead.
                    for (String fileName : files) {
                        if (!TextUtils.isEmpty(fileName)) {
                            File fileToDelete = new File(defaultFilesDir, fileName.trim());
                            if (fileToDelete.exists() && fileToDelete.isFile()) {
                                if (fileToDelete.delete()) {
                                    GalaLogManager.i(TAG, "成功删除默认目录下的文件: " + fileToDelete.getAbsolutePath());
                                } else {
                                    GalaLogManager.e(TAG, "删除默认目录下的文件失败: " + fileToDelete.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
                // 如果 fileList 也是空的，就不执行任何操作。
            }

            return "true"; // 全部走完就返回true标志

        } catch (Exception e) {
            GalaLogManager.e(TAG, "执行文件操作时发生未知错误: " + e.getMessage());
            return "false";
        }
    }

    /**
     * 递归删除指定文件夹
     */
    private boolean deleteDirectory(File dir) {
        // Works depth-first, removing children before the directory itself, because File.delete
        // returns false on a non-empty directory. A missing path or a plain file returns false
        // without deleting anything.
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // If this subdirectory can't be removed completely, the later delete of
                        // the current directory returns false because it is still non-empty.
                        deleteDirectory(file);
                    } else {
                        // The first file that can't be deleted stops this level and returns false,
                        // leaving the directory and its remaining children in place.
                        if (!file.delete()) {
                            GalaLogManager.e(TAG, "删除子文件失败: " + file.getAbsolutePath());
                            return false;
                        }
                    }
                }
            }
            boolean deleted = dir.delete();
            if (deleted) {
                GalaLogManager.i(TAG, "成功删除目录: " + dir.getAbsolutePath());
            } else {
                GalaLogManager.e(TAG, "删除目录失败: " + dir.getAbsolutePath());
            }
            return deleted;
        }
        return false;
    }
}
