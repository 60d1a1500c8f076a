package com.norlelor.okhttp.net;

/**
 * A failed request: a negative code for a local failure (no network, timeout, unreadable answer),
 * otherwise the server's code.
 */
public class OkHttpException extends Exception {
    private final int ecode;
    private final String emsg;

    public OkHttpException(int ecode, String emsg) {
        super(emsg);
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
