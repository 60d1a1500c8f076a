package com.rendario.galabasesdk.utils.deviceInfo;

import android.util.Base64;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 模拟器检测
 */
public class FairGuard {

    private static Class<?> g_SWPClass;
    private static boolean isInitialized = false;

    //region 解密相关配置

    private static String emulatorMethodName = "";

    private static final String emulatorMethodNameEmpty = "";
    private static String className = "";
    private static final String classNameEmpty = "";
    private static String initMethodName = "";
    private static final String initMethodNameEmpty = "";
    private static final String version = "14.7";  // SDK 版本号
    //endregion

    //region 检测结果常量
    public static final int RESULT_NOT_CALLED = -1;  // 未调用 getSEResult()
    public static final int RESULT_EXCEPTION = -2;  // getSEResult() 异常
    //endregion

    /**
     * 使用派生的密钥和向量进行 AES/CBC 解密
     */
    public static String decrypt(String encryptedText) throws Exception {
        // Step 0: 获取密钥生成所需的参数
        String password = "";
        byte[] salt = {};
        String iterationCount="1000";
        int keyBits = 384;  // 256位密钥 + 128位向量

        // Step 1: Base64 解码密文
        byte[] encryptedData = Base64.decode(encryptedText, Base64.DEFAULT);

        // Step 2: 派生密钥
        SecretKeyFactory factory = SecretKeyFactory.getInstance("");
        PBEKeySpec spec=new PBEKeySpec(password.toCharArray(), salt, Integer.parseInt(iterationCount), keyBits);
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();

        // Step 3: 分割密钥和向量
        byte[] aesKey = Arrays.copyOfRange(keyBytes, 0, keyBytes.length - 16);
        byte[] iv = Arrays.copyOfRange(keyBytes, keyBytes.length - 16, keyBytes.length);

        // Step 4: 准备 AES 解密器
        SecretKeySpec secretKey = new SecretKeySpec(aesKey, "AES");
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

        // Step 5: 解密
        byte[] decrypted = aesCipher.doFinal(encryptedData);
        return new String(decrypted, "UTF-16LE");
    }

    /**
     * 初始化模拟器检测 SDK
     * <p>
     * 解密配置信息并尝试加载检测类。
     * 此方法只执行一次，重复调用将直接返回 2。
     * </p>
     *
     * @return 初始化结果：<br>
     * 2 - 已初始化，无需重复初始化<br>
     * -1 - 初始化过程中发生异常<br>
     * 其他值 - 检测类初始化方法的返回值（无返回值时为 0）<br>
     *
     * @implNote 执行流程：
     * <ol>
     *   <li>检查是否已经初始化（防止重复）</li>
     *   <li>解密类名、初始化方法名、模拟器方法名</li>
     *   <li>加载检测类</li>
     *   <li>调用初始化方法</li>
     * </ol>
     *
     * @see #isEmulator() 检测结果为 true 才是模拟器环境
     * @see #getSEResult() 获取原始检测结果
     */
    public static int init() {
        if (isInitialized) {
            return 2;
        }
        try {
            className = decrypt(classNameEmpty);  // 解密类名
            initMethodName = decrypt(initMethodNameEmpty);  // 解密初始化方法名
            emulatorMethodName = decrypt(emulatorMethodNameEmpty);  // 解密方法名
            g_SWPClass = Class.forName(className);  // 加载类
            isInitialized = true;
            return initSDK("");
        } catch (Exception e) {
            GalaLogManager.e(e);
            return -1;
        }
    }

    private static int initSDK(String key) {
        try {
            if (g_SWPClass != null) {
                Method m = g_SWPClass.getMethod(initMethodName, String.class);
                Object o = m.invoke(null, key);
                if(null != o){
                    return (Integer) o;
                }
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return 0;
    }

    /**
     * 判断当前设备是否为模拟器环境
     * <p>
     * 通过反射调用检测方法，返回值大于 0 即判定为模拟器环境。
     * </p>
     *
     * @return {@code true} 表示检测为模拟器环境，{@code false} 表示真实设备环境或检测失败
     * @implNote 注意事项：
     * <ul>
     *   <li>首次调用前必须先调用 {@link #init()} 初始化 SDK，否则返回 false</li>
     *   <li>反射调用发生异常时返回 false</li>
     *   <li>建议结合 {@link #getSEResult()} 进行更精细的判断</li>
     * </ul>
     *
     * @see #init() 使用前必须调用
     * @see #getSEResult() 获取原始检测结果
     */
    public static boolean isEmulator() {
        try {
            if (g_SWPClass != null) {
                Method m = g_SWPClass.getMethod(emulatorMethodName);
                Object o = m.invoke(null);
                if(null != o){
                    return (Integer) o > 0;
                }
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        
        return false;
    }

    
    /**
     * 获取模拟器检测的原始结果
     * <p>
     * 通过反射调用原始检测方法。如果尚未调用 init() 方法，会返回 -1。
     * </p>
     *
     * @return 检测结果：<br>
     * -1 未初始化：未调用 {@link #init()} 方法或无返回值<br>
     * -2 发生异常：反射调用时发生异常<br>
     * 其他值：直接返回 SDK 检测结果<br>
     *
     * @see #init() 使用前必须调用
     */
    public static int getSEResult() {
        try {
            if (g_SWPClass != null) {
                Method m = g_SWPClass.getMethod(emulatorMethodName);
                Object o = m.invoke(null);
                if(null != o){
                    return (Integer) o;
                }
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
            return RESULT_EXCEPTION;
        }
        return RESULT_NOT_CALLED;
    }

}
