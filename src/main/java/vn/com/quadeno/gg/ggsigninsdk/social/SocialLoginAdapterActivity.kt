/*
 * A bare Activity hosts the social sign-in so the provider's activity result has somewhere to
 * land. newIntent packs a SocialSignInInfo as an extra, and onCreate starts the sign-in once.
 * onActivityResult hands the result to SocialSignInManager and then closes the activity.
 */
package vn.com.quadeno.gg.ggsigninsdk.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

internal class SocialLoginAdapterActivity : Activity() {
    companion object {
        private const val SOCIAL_TYPE = "SOCIAL_TYPE"

        fun newIntent(context: Context, signInType: SocialSignInInfo): Intent {
            return Intent(context, SocialLoginAdapterActivity::class.java)
                .putExtra(SOCIAL_TYPE, signInType)
        }
    }

    private val openingKey = "openingKey"
    private var opening: Boolean = false

    /**
     * Every result finishes this activity, whether or not the manager's callback manager consumed
     * it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        SocialSignInManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the saved flag is true, so this instance waits for the result instead of
        // starting a second sign-in.
        opening = savedInstanceState?.getBoolean(openingKey) == true
        if (opening) {
            return
        }
        opening = true
        // Without a readable extra, the activity closes without starting a sign-in.
        intent.getParcelableExtra<SocialSignInInfo>(SOCIAL_TYPE)?.let {
            SocialSignInManager.signIn(this, it)
        } ?: finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are dropped only on a real destroy, so a rotation keeps the pending Facebook
        // callback registered.
        if (!isChangingConfigurations) {
            SocialSignInManager.unregister()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(openingKey, opening)
    }
}
