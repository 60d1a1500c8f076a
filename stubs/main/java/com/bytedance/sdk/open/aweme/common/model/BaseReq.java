// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk, not served by the reachable registry):
// the base of a request.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
    public String callerLocalEntry;
}
