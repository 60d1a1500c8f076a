/*
 * Startup activity whose only action is to launch GameEntry with a fade transition. The splash and
 * duplicate-activity hooks do nothing.
 */
package com.rendario.totalfootball.sea;

import com.rendario.galabasesdk.base.GalaBaseInitActivity;

public class InitActivity extends GalaBaseInitActivity {
    @Override
    public void initSplashData() {
    }

    @Override
    public void doWhenActivityNormal() {
    }

    @Override
    public void doWhenActivityDuplicate() {
    }

    @Override
    public void initGame() {
        baseStartActivity(GameEntry.class);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
