// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk, not served by the reachable registry):
// the kind of media shared.
package com.bytedance.sdk.open.aweme.base;

public interface IMediaObject {
}
