// Stand-in for the YiDun HTP module (the NetEase YiDun anti-cheat SDK), an optional module this build does not carry.
// It logs each call; nothing is protected or reported.
package com.rendario.yidunhtp;

import android.app.Application;

import standin.Unavailable;

public class YiDunHTPManager {
    private static final YiDunHTPManager INSTANCE = new YiDunHTPManager();

    public static YiDunHTPManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        Unavailable.log("YiDunHTPManager", "init");
    }

    public void updateRoleInfo(String roleId, String roleName, String accountId, String zoneName, String zoneId) {
        Unavailable.log("YiDunHTPManager", "updateRoleInfo");
    }

    public void logout() {
    }
}
