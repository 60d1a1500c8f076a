/*
 * Loads the game_config.properties asset into static fields that the rest of the app shares.
 * initConfig reads the whole asset as UTF-8 text into appData. parseConfig then turns its
 * key=value lines into these fields and into SDKData. The fields stay null until a successful
 * load.
 */
package com.rendario.sdkbase.config;

import android.app.Activity;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.sdkbase.SDKData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AppConfig {
    public static String appData;
    public static String gemList[];
    public static String moneyList[];
    public static String productIds[];
    public static String channelId;
    public static String channelInfo;
    public static String channel;
    public static String accountServer;
    public static String logSystemServer;
    public static String tgaSystemServer;
    public static String language;
    public static String dataeyeId;
    public static String talkingDataId;
    public static String adjustId;
    public static String adjustPayId;

    public static void initConfig(Activity activity) {
        try {
            InputStream bais = activity.getAssets().open("game_config.properties");
            byte[] data = new byte[bais.available()];
            bais.read(data);
            bais.close();
            appData = new String(data, "utf-8");
            GalaLogManager.LogI("AppConfig initConfig======>" + appData);
            parseConfig();
        } catch (IOException e) {
            GalaLogManager.LogI("所在acticity=" + activity.getLocalClassName());
            e.printStackTrace();
        }
    }

    private static void parseConfig() {
        // Everything from the first "###" onward is dropped: "a=1\n###\nb=2" yields only a.
        int index = appData.indexOf("###");
        if (index != -1) {
            appData = appData.substring(0, index);
        }
        appData = appData.replace("\r", "");
        String[] contents = appData.split("\n");
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < contents.length; i++) {
            String str = contents[i].trim();
            if (str.startsWith("#") || str.length() == 0)
                continue;
            // Only the whole line is trimmed, so "key = v" stores the key "key " with a trailing
            // space, which no lookup below matches. The limit of 2 keeps later '=' signs in the
            // value, so "url=a=b" maps url to "a=b".
            String[] keyvalue = str.split("=", 2);
            // A line like "key=" has an empty value, so it is logged and skipped. For a repeated
            // key, the later line wins.
            if (keyvalue.length < 2 || keyvalue[1].length() == 0) {
                GalaLogManager.LogW("AppConfig ERROR-> " + str + " " + str.startsWith("#") + " " + str.startsWith("-"));
                continue;
            }
            map.put(keyvalue[0], keyvalue[1]);
        }
        // A plain get sets its field to null when the key is absent. The containsKey-guarded
        // fields below keep their earlier values instead.
        channelInfo = map.get("channelInfo");
        channel = map.get("channel");
        channelId = map.get("channelId");
        accountServer = map.get("accountServer");
        logSystemServer = map.get("logSystemServer");
        if (map.containsKey("tgaSystemServer")) {
            tgaSystemServer = map.get("tgaSystemServer");
        }
        language = map.get("language");
        if (map.containsKey("gem"))
            gemList = map.get("gem").split(",");
        if (map.containsKey("money"))
            moneyList = map.get("money").split(",");
        // dataeyeId and talkingDataId fall back to fixed default strings when their keys are
        // missing.
        if (map.containsKey("dataeyeId")) {
            dataeyeId = map.get("dataeyeId");
        } else {
            dataeyeId = "YOUR_DATAEYE_APP_ID";
        }
        if (map.containsKey("adjustId")) {
            adjustId = map.get("adjustId");
            // adjustPayId is read only when adjustId exists, and then becomes null if its own key
            // is missing.
            adjustPayId = map.get("adjustPayId");
        }
        if (map.containsKey("talkingDataId")) {
            talkingDataId = map.get("talkingDataId");
        } else {
            talkingDataId = "YOUR_TALKINGDATA_APP_ID";
        }
        if (map.containsKey("googleClientId")) {
            SDKData.GOOGLE_CLIENT_ID = map.get("googleClientId");
        }
        if (map.containsKey("twitterConsumer")) {
            SDKData.twitterConsumer = map.get("twitterConsumer");
        }
        if (map.containsKey("twitterConsumerSecret")) {
            SDKData.twitterConsumerSecret = map.get("twitterConsumerSecret");
        }
    }
}
