/*
 * The SDK's enums: error codes and parameters, and account kinds.
 */
package vng.com.sdk.internal.core.enums

/** SDK error codes; [value] is the code reported in tracking. */
enum class ErrorCode(val code: String) {
    NOCODE("0"),
    NETWORK_ERROR_CODE("-1000"),
    API_ERROR("-1"),
    USER_CANCEL("-2"),
    QUICK_LOGIN_ACCOUNT_BOUND("-3"),
    IN_APP_MESSAGE_GET_ENDPOINT_FAILED("-4001"),
    IN_APP_MESSAGE_WS_CONNECTION_FAILED("-4002");

    fun value(): String = code
}

/** The server family an API error code belongs to. */
enum class ErrorCodeType { DEFAULT, GGID_TYPE, APOLLO_TYPE }

/** What kind of failure an exception of [vng.com.sdk.internal.core.exceptions.ErrorExceptions] stands for. */
enum class ErrorType(val label: String) {
    General("general"),
    NonRetryable("non_retryable"),
    NOT_ALLOW_PARSE("not_allow_parse"),
    CREATE_SECURE_ACCOUNT_TYPE("create_secure_account_type"),
    GSON_PARSE("gson_parse"),
    GET_RES_STRING("get_res_string"),
    INTERNAL_CREATE_ENUM("internal_create_enum"),
    LOGIN_VNGGAMESID("login_vnggamesid"),
    VALID_SOCIAL_FAILED("valid_social_failed"),
}

/** One extra fact attached to an error. */
data class ErrorParam(val value: Any)

enum class ErrorParamKey {
    NetworkError,
    ErrorCategory,

    /** The sign-in step that failed, reported with the sign-in platform's errors. */
    NetworkCodeQuickLogin,
    NetworkCodeLoginFailure,
    NetworkCodeGuestCreate,
    NetworkCodeGuestUpdate,
    NetworkCodeUserInfo,
    NetworkCodeUserUpdate,
    NetworkCodeNetworkError;

    enum class ErrorParamKeys { NETWORK }
}

object ErrorParams {
    enum class ErrorParamKey { NETWORK }
}

/** Where an error was detected. */
enum class DetailTypeGroup { NO_CODE, API, DIALOG, WS }

enum class SecureAccountKind { ZING_SECURE_ACCOUNT, EMAIL_SECURE_ACCOUNT }
