/*
 * Checks whether a file with the same byte length as a remote URL's content already exists in a
 * search directory. FileSizeFetcher supplies the remote size, Utils.findFileByLength looks for a
 * file of that size, and the outcome is sent to the game as one event. call itself returns "" at
 * once.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.network.FileSizeFetcher;
import com.rendario.galadownloader.Utils;

import java.io.File;

import org.json.JSONObject;

public class FindFileByUrlFileLengthFunction implements GalaSdkIFunction {

    @Override
    public Object call(String data, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String url = jsonObject.getString("url");
            String searchDirectory = jsonObject.getString("searchDirectory");

            // 默认搜索目录
            if (TextUtils.isEmpty(searchDirectory)) {
                // An empty searchDirectory defaults to the app's external Downloads directory.
                searchDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }

            // Copied into a final local because the lambdas below can capture only effectively
            // final variables.
            final String finalSearchDirectory = searchDirectory;
            FileSizeFetcher.getFileSize(
                    url, size -> Utils.findFileByLength(
                            new File(finalSearchDirectory), size, file -> {
                                JSONObject resultJson = new JSONObject();
                                try {
                                    // isExist is "true" or "false" as text, and size echoes the
                                    // remote length the search used.
                                    resultJson.put("isExist", file != null ? "true" : "false");
                                    resultJson.put("size", size);
                                } catch (Exception e1) {
                                    GalaLogManager.e(e1);
                                }
                                GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_check_file_by_url_file_length_result",
                                        resultJson.toString());
                            }
                    ));

        } catch (Exception e) {
            // Parsing or setup errors are only logged, so the game receives no result event for
            // them.
            GalaLogManager.e(e);
        }

        return "";
    }
}
