package com.rendario.galabasesdk.utils.network;

/**
 * 本地 DNS 服务器地址，未取到时为 null
 */
public class LocalDnsResult {
    public String dns1;
    public String dns2;
}
