package com.rendario.galabasesdk.utils.dataProcessing;

/**
 * Tells whether an optional module is on the class path.
 */
public class ClassUtil {
    public static boolean checkIfExistsClass(String className) {
        try {
            Class.forName(className, false, ClassUtil.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
