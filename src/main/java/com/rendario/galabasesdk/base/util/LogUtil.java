/*
 * Sends a payment-flow message to the platform log at level 1, tagged "PayLog", using the SDK's
 * global context.
 */
package com.rendario.galabasesdk.base.util;

import com.rendario.galabasesdk.logmanageradapter.LogManagerHelper;
import com.rendario.galabasesdk.utils.macro.GalaContext;

/**
 * 支付流程打点：写入平台日志（INFO）
 */
public class LogUtil {

    public static final String PAY_LOG_EXTRA = "PayLog";

    public static void commitPayLog(String message) {
        LogManagerHelper.getInstance().log(GalaContext.getContext(), 1, message, PAY_LOG_EXTRA);
    }
}
