/*
 * Singleton that logs each TGA event's content as a warning and sends nothing; the context is
 * unused.
 */
package com.rendario.galabasesdk.logmanager.log;

import android.content.Context;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 旧日志系统的 TGA 打点（只供 OldLogManager 编译），不上传
 */
public class TGAManager {

    private static final TGAManager sInstance = new TGAManager();

    public static TGAManager getInstance() {
        return sInstance;
    }

    public void commitLog(Context context, String content) {
        GalaLogManager.w("旧日志系统", "未包含旧日志系统，TGA 打点未上传：" + content);
    }
}
