package com.norlelor.okhttp.net;

/**
 * 网络请求失败：错误码与错误信息
 */
public class OkHttpException extends Exception {

    private final int ecode;
    private final String emsg;

    public OkHttpException(int ecode, String emsg) {
        super(ecode + ": " + emsg);
        this.ecode = ecode;
        this.emsg = emsg;
    }

    public int getEcode() {
        return ecode;
    }

    public String getEmsg() {
        return emsg;
    }
}
