// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk, not served by the reachable registry):
// image paths of a share.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class ImageObject implements IMediaObject {
    public ArrayList<String> mImagePaths;
}
