/*
 * Receives the outcome of the quick-auth dialog: confirmation with user info, cancellation, or
 * failure.
 */
package com.rendario.galabasesdk.quickauthlogin;

public interface QuickAuthCallback {
    /**
     * 用户确认认证
     */
    void onAuthConfirmed(QuickAuthUserInfo userInfo);
    
    /**
     * 用户取消认证
     */
    void onAuthCancelled();
    
    /**
     * 认证失败
     */
    void onAuthFailed(String error);
}
