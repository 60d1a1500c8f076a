/*
 * Receives the result Douyin sends back after a share and reports it to the game as a success or
 * failure event, then closes itself. The open API handle is created in onCreate and reused when a
 * later intent arrives through onNewIntent, and each intent is passed to handleIntent, which calls
 * back onResp or onErrorIntent on this activity. Failures go out as a JSON payload carrying code,
 * message and the share way, matching the payload the share manager sends for its own failures.
 */
package com.rendario.galabasesdk.douyin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.ShareToContact;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GalaDouyinEntryActivity extends Activity implements
        IApiEventHandler {

    private DouYinOpenApi douyinOpenApi;

    private static final String TAG = "DouyinEntry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        douyinOpenApi = DouYinOpenApiFactory.create(this);
        // handleIntent parses the intent and calls back into this activity as the
        // IApiEventHandler.
        douyinOpenApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest result so later reads do not see the intent that
        // first started the activity.
        setIntent(intent);
        douyinOpenApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 无需处理
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // A response whose type is 4 is cast to Share.Response; for it only errorCode 0 counts as
        // success.
        if (baseResp.getType() == 4) {
            Share.Response shareResp = (Share.Response) baseResp;
            if (shareResp.errorCode == 0) {
                // 分享成功
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_success", null);
            } else {
                // 分享失败
                GalaLogManager.e(TAG, "分享失败 errorCode=" + shareResp.errorCode
                        + " subErrorCode=" + shareResp.subErrorCode
                        + " errorMsg=" + shareResp.errorMsg);
                dispatchFail(shareResp.errorCode, shareResp.errorMsg, "DouyinPublish");
            }
        } else if (baseResp instanceof ShareToContact.Response) {
            ShareToContact.Response contactResp = (ShareToContact.Response) baseResp;
            if (contactResp.errorCode == 20000) {
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_success", null);
            } else {
                GalaLogManager.e(TAG, "好友分享失败 errorCode=" + contactResp.errorCode
                        + " errorMsg=" + contactResp.errorMsg);
                dispatchFail(contactResp.errorCode, contactResp.errorMsg, "DouyinFriend");
            }
        }
        // Runs after every response, including one matching neither branch, which is closed
        // without sending any event to the game.
        finish();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        GalaLogManager.e(TAG, "onErrorIntent: " + (intent != null ? intent.toString() : "null"));
        // The share way is unknown for a bad intent, so the code is -1 and shareWayType is empty.
        dispatchFail(-1, "Intent 错误", "");
        finish();
    }

    /**
     * Sends the failure as JSON, e.g. code 20005 with its message and "DouyinPublish", after
     * showing the toast; a JSON error is only logged, so the game gets no event then.
     */
    private void dispatchFail(int code, String message, String shareWayType) {
        // errorCode 20005 = 无相册权限，给出额外提示
        if (code == 20005) {
            Toast.makeText(this, "抖音无相册权限，请开启后重试", Toast.LENGTH_SHORT).show();
        }
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("message", message);
            json.put("shareWayType", shareWayType);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_fail", json.toString());
        } catch (JSONException e) {
            GalaLogManager.e(TAG, "dispatchFail 失败", e);
        }
    }
}
