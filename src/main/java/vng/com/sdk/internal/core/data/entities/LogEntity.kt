/*
 * One row of the SDK's log queue: a request body waiting to be sent (or being sent), and which
 * queue it belongs to. [type] is another name of [source].
 */
package vng.com.sdk.internal.core.data.entities

enum class LogStatus { PENDING, REQUESTING, COMPLETED }

enum class LogSource { P13, APOLLO, PASS }

class LogEntity(
    val id: Long = 0,
    val payload: String = "",
    val data: String = "",
    val status: LogStatus,
    source: LogSource? = null,
    type: LogSource? = null,
) {
    val source: LogSource = source ?: type ?: throw IllegalArgumentException("LogEntity needs a source")

    val type: LogSource get() = source

    fun copy(id: Long = this.id, status: LogStatus = this.status): LogEntity =
        LogEntity(id, payload, data, status, source)

    override fun toString(): String = "LogEntity(id=$id, status=$status, source=$source)"
}
