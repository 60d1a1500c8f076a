/*
 * A request to open a screen: [NavAction.onResult] gets the screen's name and the result it goes
 * back with.
 */
package vng.com.sdk.internal.core.helper.nav

import android.os.Bundle

class NavAction(val name: String, val onResult: (String, Bundle?) -> Unit)

class NavRequest(val action: NavAction)
