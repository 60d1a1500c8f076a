package vn.com.quadeno.gg.ggsigninsdk.error

/**
 * Thrown by a GgSignInSDK call made before GgSignInSDK.initialize.
 */
class GgSdkNotInitializedException : IllegalStateException("GgSignInSDK is not initialized")
