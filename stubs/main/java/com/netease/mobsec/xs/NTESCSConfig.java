// Stand-in for the NetEase YiDun device-token SDK (vendor AAR, not served by Maven Central): only the members
// the SDK calls. The settings are kept and otherwise unused.
package com.netease.mobsec.xs;

public class NTESCSConfig {
    int timeout;
    int cacheTime;
    boolean overseas;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setOverseas(boolean overseas) {
        this.overseas = overseas;
    }
}
