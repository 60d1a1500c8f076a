package vng.com.sdk.internal.core.social

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import vng.com.sdk.core.enums.SocialType
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.exceptions.SdkException

/** Only the social services whose outside SDK is in the build are valid, and each is made once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocialManagerTest {
    @Test
    fun aServiceWithoutItsSdkIsLeftOutAndAValidOneIsKept() {
        SdkCore.init(RuntimeEnvironment.getApplication())
        val manager = SocialManager()
        // Google sign-in is not in this build
        assertEquals(listOf(SocialType.GGID, SocialType.ZINGID, SocialType.FACEBOOK, SocialType.APPLE), manager.getValidTypes())
        val refused = runCatching { manager.getInstance(SocialType.GOOGLE) }.exceptionOrNull() as SdkException
        assertEquals(ErrorType.VALID_SOCIAL_FAILED, refused.type)
        assertSame(manager.getInstance(SocialType.FACEBOOK), manager.getInstance(SocialType.FACEBOOK))
    }
}
