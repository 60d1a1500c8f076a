/*
 * Callbacks of guest creation and binding. Success passes the service's data, which may be null
 * and holds a code or a page address.
 */
package vn.com.quadeno.gg.ggsigninsdk.listener

import vn.com.quadeno.gg.ggsigninsdk.api.model.BindGuestDataResponse
import vn.com.quadeno.gg.ggsigninsdk.api.model.CreateGuestDataResponse

interface CreateGuestAccountListener {
    fun onError(errorCode: String, message: String)

    fun onSuccess(data: CreateGuestDataResponse?)
}

interface BindGuestAccountListener {
    fun onError(errorCode: String, message: String)

    fun onSuccess(data: BindGuestDataResponse?)
}
