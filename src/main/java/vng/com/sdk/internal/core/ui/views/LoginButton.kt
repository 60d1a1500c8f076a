/*
 * The button of one login channel: its name, left out in the icon-only mode; the dim mode is drawn
 * lighter.
 */
package vng.com.sdk.internal.core.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Button
import vng.com.sdk.internal.core.data.models.LoginButtonMode
import vng.com.sdk.internal.core.enums.LoginType

@SuppressLint("AppCompatCustomView")
class LoginButton(context: Context, val loginType: LoginType) : Button(context) {
    var loginButtonMode: LoginButtonMode? = null
        set(value) {
            field = value
            text = if (value == LoginButtonMode.SHORT_WITHOUT_TEXT) "" else loginType.name
            alpha = if (value == LoginButtonMode.DIM) 0.6f else 1f
            contentDescription = loginType.name
        }
}
