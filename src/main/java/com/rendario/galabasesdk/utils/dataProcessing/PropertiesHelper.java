package com.rendario.galabasesdk.utils.dataProcessing;

import android.content.Context;

/**
 * The two config files in assets: the SDK's switches and the game's settings.
 */
public class PropertiesHelper {
    public static PropertiesReader getSdkConfig(Context context) {
        return new PropertiesReader(context, "gala_sdk_config.properties");
    }

    public static PropertiesReader getGameConfig(Context context) {
        return new PropertiesReader(context, "game_config.properties");
    }
}
