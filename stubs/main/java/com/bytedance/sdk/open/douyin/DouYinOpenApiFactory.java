// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk, not served by the reachable registry):
// it checks whether a Douyin app is installed, cannot hand a share to it (logs and returns false),
// and reports any intent given to handleIntent as an error intent.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

/**
 * Finds an installed Douyin app by package name, but its support checks answer false and shares
 * open nothing, unlike the Douyin SDK, which hands them to the app.
 */
public class DouYinOpenApiFactory {
    private static final String TAG = "DouyinOpenSdkStandIn";
    private static final String[] DOUYIN_PACKAGES = {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"};
    private static DouYinOpenConfig config;

    public static boolean init(DouYinOpenConfig openConfig) {
        config = openConfig;
        return openConfig != null;
    }

    public static DouYinOpenApi create(final Activity activity) {
        return new DouYinOpenApi() {
            @Override
            public boolean isAppInstalled() {
                for (String pkg : DOUYIN_PACKAGES) {
                    try {
                        activity.getPackageManager().getPackageInfo(pkg, 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                return false;
            }

            @Override
            public boolean isAppSupportShareToPublish() {
                return false;
            }

            @Override
            public boolean isAppSupportShareToContacts() {
                return false;
            }

            @Override
            public boolean isShareSupportFileProvider() {
                return false;
            }

            @Override
            public boolean share(Share.Request request) {
                Log.w(TAG, "share not available in this build");
                return false;
            }

            @Override
            public boolean shareToContacts(ShareToContact.Request request) {
                Log.w(TAG, "shareToContacts not available in this build");
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IApiEventHandler handler) {
                // Every intent goes to onErrorIntent, whereas the SDK reads the response and calls
                // onResp.
                Log.w(TAG, "handleIntent: no Douyin response can be read in this build");
                if (handler != null) {
                    handler.onErrorIntent(intent);
                }
                return false;
            }
        };
    }
}
