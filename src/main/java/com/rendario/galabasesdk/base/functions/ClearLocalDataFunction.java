/*
 * Clears local data stores named in a JSON payload: the Kibana log database through
 * LogManagerHelper and the Addressables internal cache. galaLocalDataTypes lists type names joined
 * by the literal separator {#}. All anywhere in the list clears both stores and stops; otherwise
 * each known name is handled in order and unknown names are ignored. Every path returns an empty
 * string, and exceptions are logged.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import androidx.annotation.Keep;

import com.rendario.galabasesdk.base.addressables.AddressablesSdkBaseAdapter;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.logmanageradapter.LogManagerHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.IOException;

import org.json.JSONObject;

@Keep
public class ClearLocalDataFunction implements GalaSdkIFunction {

    private static final String TYPE_ALL                 = "All";
    private static final String TYPE_KIBANA_DATABASE     = "KibanaDatabase";
    private static final String TYPE_ADDRESSABLES_CACHE  = "AddressablesCache";

    /**
     * 清除本地数据
     * @param data galaLocalDataTypes
     * @return 无
     */
    @Override
    public Object call(String data, Activity activity) {
        // A null payload returns at once without parsing.
        if(data == null){
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            String galaLocalDataTypes = jsonObject.optString("galaLocalDataTypes");
            // e.g. "KibanaDatabase{#}AddressablesCache" splits into two names; a missing key gives
            // an empty string, which splits into one empty name and clears nothing.
            String[] galaDataTypes = galaLocalDataTypes.split("\\{#\\}");
            // 如果有清空所有的标志
            for (String dataType : galaDataTypes) {
                if (TYPE_ALL.equals(dataType)) {
                    clearAllLocalData(activity);
                    return "";
                }
            }

            // A repeated name clears that store again. If one clear throws, stores already cleared
            // stay cleared and the remaining names are skipped.
            for (String dataType : galaDataTypes) {
                if (TYPE_KIBANA_DATABASE.equals(dataType)) {
                    clearKibanaDatabase();
                } else if (TYPE_ADDRESSABLES_CACHE.equals(dataType)) {
                    clearAddressablesCache(activity);
                }
            }

            return "";
        } catch (Exception e) {
            GalaLogManager.e(e);
            return "";
        }
    }

    /**
     * Clears the log database first, then the cache; an IOException from the cache clear reaches
     * the catch in call.
     */
    private void clearAllLocalData(Activity activity) throws IOException {
        clearKibanaDatabase();
        clearAddressablesCache(activity);
    }

    private void clearKibanaDatabase() {
        LogManagerHelper.getInstance().clear();
    }

    private void clearAddressablesCache(Activity activity) throws IOException {
        AddressablesSdkBaseAdapter.clearInternalCache(activity);
    }
}
