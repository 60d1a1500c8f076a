// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk, not served by the reachable registry):
// the media of a share.
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public IMediaObject mMediaObject;
}
