package com.rendario.sdkbase;

/**
 * 第三方登录的配置，由 AppConfig 从 game_config.properties 读入
 */
public class SDKData {
    public static String GOOGLE_CLIENT_ID;
    public static String twitterConsumer;
    public static String twitterConsumerSecret;
}
