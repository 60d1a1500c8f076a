/*
 * Asks FileSizeFetcher for the size of the file at a URL sent as JSON with a url field, and
 * reports it asynchronously. The call itself returns "" at once; when the fetcher's callback
 * fires, the game gets the on_base_call_back_on_get_download_file_size event carrying size and
 * url. A request without a url is only logged, and no event is sent.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.network.FileSizeFetcher;

import org.json.JSONObject;

public class GetDownloadFileSizeFunction implements GalaSdkIFunction {
    @Override
    public Object call(String s, Activity activity) {
        try {
            JSONObject reqInfo = new JSONObject(s);
            String url = reqInfo.getString("url");
            FileSizeFetcher.getFileSize(url, (size -> {
                GalaLogManager.d("", "File size: " + size + " bytes");
                JSONObject resInfo = new JSONObject();
                try {
                    resInfo.put("size", size);
                    resInfo.put("url", url);
                    GalaBaseSdkInteractionHelper.dispatchEventToGame(
                            "on_base_call_back_on_get_download_file_size",
                            resInfo.toString()
                    );
                } catch (Exception e) {
                    GalaLogManager.e(e);
                }
            }));
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "";
    }
}
