package com.rendario.galabasesdk.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.GalaActivityManager;
import com.rendario.galabasesdk.utils.deviceInfo.AbScreenUtil;

/**
 * 透明授权页面，用于转场，前后对授权结果做回调
 */
public class TransparentAuthorizationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AbScreenUtil.adaptNotchScreen(this,false);
        setContentView(R.layout.activity_transparent_authorization);
    }

    /**
     * Every result goes to GalaActivityManager, then this page closes, so it lives only for one
     * request round trip.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GalaActivityManager.onActivityResult(this, requestCode, resultCode, data);
        finish();
    }
}
