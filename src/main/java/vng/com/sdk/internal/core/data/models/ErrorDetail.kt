/*
 * What went wrong in a request: the SDK code (or the server's own code for API errors), the
 * message and title to show, extra params and the HTTP status.
 */
package vng.com.sdk.internal.core.data.models

import vng.com.sdk.R
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorCodeType
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.Logger2

class ErrorDetail(
    val code: ErrorCode,
    message: String? = null,
    val title: String? = null,
    val params: Array<ErrorParam> = emptyArray(),
    val httpStatus: Int = 0,
    private val serverCode: String? = null,
    val codeType: ErrorCodeType? = null,
) {
    /** The sign-in platform's form: the SDK code, the step's params, and a message when there is one. */
    constructor(errorCode: ErrorCode, params: Array<ErrorParam>, message: String? = null) :
        this(errorCode, message, params = params)

    val message: String = message ?: ""

    private var reported = false

    /** The code reported in tracking: the server's code for API errors, else the SDK code. */
    val errorCode: String get() = serverCode ?: code.value()

    val statusCode: Int? get() = httpStatus.takeIf { it != 0 }

    /** Each code of [errorCode] (a service may answer several, comma-separated). */
    val errorCodes: List<String> get() = errorCode.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** One line for logs and exception messages. */
    fun describe(): String = "$errorCode: $message ${params.toList()}"

    fun copy(code: ErrorCode = this.code, params: Array<ErrorParam> = this.params): ErrorDetail =
        ErrorDetail(code, message, title, params, httpStatus, serverCode, codeType)

    /** Logs the error once; [clear] allows the next report. */
    fun report() {
        if (reported) return
        reported = true
        Logger2.log2.error(Logger2.LogCategory.Default, "Error $errorCode: $message (http=$httpStatus)")
    }

    fun clear() {
        reported = false
    }

    /** The detail to show, as built. */
    fun build(): ErrorDetail = this

    override fun toString(): String =
        "ErrorDetail(code=$errorCode, message=$message, title=$title, params=${params.toList()}, httpStatus=$httpStatus)"

    companion object {
        @JvmStatic
        fun create(code: String, message: String, type: ErrorCodeType, httpCode: Int): ErrorDetail =
            ErrorDetail(ErrorCode.API_ERROR, message, httpStatus = httpCode, serverCode = code, codeType = type)
    }

    /**
     * Errors the sign-in SDK reports by its own codes: "cancel" is the user's, any other is the
     * service's, shown with the SDK's message for the login type's failure.
     */
    object ErrorDetailFactory {
        private const val CANCEL = "cancel"

        @JvmStatic
        fun create(
            rawErrorCodes: String,
            errorCodeType: ErrorCodeType,
            fallbackLoginType: LoginType,
            loginTypeLabels: Array<out Any>,
        ): ErrorDetail {
            val labels = loginTypeLabels.ifEmpty { arrayOf(fallbackLoginType.label()) }
            val params = labels.map { it as? ErrorParam ?: ErrorParam(it) }.toTypedArray()
            val cancelled = rawErrorCodes.split(',').any { it.trim() == CANCEL }
            val message = when (fallbackLoginType) {
                LoginType.FACEBOOK -> R.string.errorFacebookLogin
                LoginType.GOOGLE -> R.string.errorGoogleLogin
                LoginType.GGID -> R.string.ggidLoginInvalid
                else -> R.string.login_failed
            }
            return ErrorDetail(
                if (cancelled) ErrorCode.USER_CANCEL else ErrorCode.API_ERROR,
                SdkCore.getInstance().getAppContext().getString(message),
                params = params,
                serverCode = rawErrorCodes,
                codeType = errorCodeType,
            )
        }
    }
}
