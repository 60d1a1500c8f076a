/*
 * Receives a fetched Profile, or an error code and message instead.
 */
package vn.com.quadeno.gg.ggsigninsdk.api.open.listener

import vn.com.quadeno.gg.ggsigninsdk.api.model.Profile

interface GetProfileListener {
    fun onError(errorCode: String, message: String)

    fun onSuccess(profile: Profile)
}
