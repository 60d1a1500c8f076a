/*
 * Validates caller-supplied ext info items, maps them into an ExtInfo payload and sends it through
 * ExtInfoRepository. buildRequest checks each item by its type string, then compares the dob and
 * doi dates, then requires a user. It either returns an UpdateExtInfoRequest or throws
 * RequestValidationException with a localized message. execute passes that request to
 * repository.updateExtInfo, logs the outcome by Resource subtype, and returns the resource
 * unchanged. The repository given to the constructor is the same instance handed to ExtInfoUseCaseBase.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.R
import vng.com.sdk.internal.core.ResultUnwrapper
import vng.com.sdk.internal.core.data.models.ExtInfo
import vng.com.sdk.internal.core.data.models.UpdateExtInfoResult
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.ExtInfoRepository
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.requests.UpdateExtInfoRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.ExtInfoUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.UpdateExtInfoUseCaseParam
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.helper.Logger2.LogTag
import vng.com.sdk.internal.core.helper.extensions.containsSlash
import vng.com.sdk.internal.core.helper.extensions.getString
import vng.com.sdk.internal.core.helper.extensions.isAlphanumeric
import vng.com.sdk.internal.core.helper.extensions.isBlank
import vng.com.sdk.internal.core.helper.extensions.isLettersAndSpaces
import vng.com.sdk.internal.core.helper.extensions.isValidAddressLine
import vng.com.sdk.internal.core.helper.extensions.orDefault
import vng.com.sdk.internal.core.helper.extensions.parseDate
import vng.com.sdk.internal.core.helper.extensions.validateEmail

/**
 * The type string of each item selects both its validation rule and the ExtInfo field it fills, so
 * "email", "id", "phone", "name", "address", "poi", "dob" and "doi" must match in both places.
 */
internal class UpdateExtInfoUseCase(
    private val repository: ExtInfoRepository
) : ExtInfoUseCaseBase<UpdateExtInfoUseCaseParam, UpdateExtInfoRequest, UpdateExtInfoResult>(repository) {

    /**
     * Nests this use case's log tag under the root tag so its messages are grouped with the rest
     * of the SDK.
     */
    override fun getTag(): LogTag = tag("UpdateExtInfo", LogTag.root())

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * Runs three checks in a fixed order: per-item rules, the dob/doi order check, then the user
     * check. A validation error is therefore reported before a missing-login error.
     */
    override suspend fun buildRequest(
        useCaseParam: UpdateExtInfoUseCaseParam
    ): UpdateExtInfoRequest {
        log(LogLevel.DEBUG, "\uD83E\uDDE9 Validating UpdateExtInfo params...")
        log(LogLevel.DEBUG, "\uD83D\uDCE6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        // Holds the first failure found. It stays null when every check passes, and the date check
        // and the final throw both read it.
        var errorMessage: String? = null

        // May be null. The loop and the mapping both treat null as an empty list, so a null list
        // passes validation.
        val extInfo = useCaseParam.items

        log(
            LogLevel.DEBUG,
            "\uD83D\uDD0D Validating ${extInfo?.size ?: 0} ext info items"
        )
        // Stops at the first item that fails validation
        for (info in extInfo?.sortedByDescending { it.required }.orEmpty()) {
            // Because true sorts above false, required items are checked before optional ones. A
            // required blank item is therefore reported before a format error in an optional item
            // listed earlier.
            log(
                LogLevel.DEBUG,
                "\uD83D\uDD0D Validating info: ${info.type} " +
                        "(required: ${info.required}, value length: ${info.value?.length ?: 0})"
            )

            // The required-and-blank branch comes first, so any type gets the enter-required
            // message when its value is blank. The type branches below first drop null or
            // whitespace-only values, so empty optional items produce no error.
            errorMessage = when {

                info.required && info.value.isBlank() ->
                    getString(R.string.enterRequiredInfoMessage, info.label)

                // Whatever validateEmail returns for the value becomes the error message. A null
                // or whitespace-only value yields null.
                info.type == "email" ->
                    info.value?.takeIf { it.trim().isNotEmpty() }
                        ?.let { validateEmail(it) }

                // The character check runs before the length check. For example, "AB-1234" fails
                // on characters, while "AB12" is alphanumeric but only 4 long, so it gets the
                // min-length message with "7".
                info.type == "id" ->
                    info.value?.takeIf { it.trim().isNotEmpty() }?.let { value ->
                        when {
                            !isAlphanumeric(value) ->
                                getString(
                                    R.string.infoNotContainSpecialMessage,
                                    info.label
                                )

                            value.length < 7 ->
                                getString(
                                    R.string.infoMinLengthMessage,
                                    info.label.trim(),
                                    7.toString()
                                )

                            else -> null
                        }
                    }

                // Only length is checked here, and the characters are not inspected. "1234567" (7
                // chars) is rejected, while "12345678" passes.
                info.type == "phone" ->
                    info.value?.takeIf { it.trim().isNotEmpty() }
                        ?.takeIf { it.length < 8 }
                        ?.let {
                            getString(
                                R.string.infoBeNumberMessage,
                                info.label.trim()
                            )
                        }

                // Rejects a non-empty value that isLettersAndSpaces does not accept.
                info.type == "name" ->
                    info.value?.takeIf { it.trim().isNotEmpty() }
                        ?.takeIf { !it.isLettersAndSpaces() }
                        ?.let {
                            getString(
                                R.string.infoNotContainSpecialMessage,
                                info.label.trim()
                            )
                        }

                // Address and poi share the same isValidAddressLine rule and message.
                info.type == "address" ->
                    info.value?.takeIf { it.trim().isNotEmpty() }
                        ?.takeIf { !it.isValidAddressLine() }
                        ?.let {
                            getString(
                                R.string.infoNotContainSpecialMessage,
                                info.label.trim()
                            )
                        }

                info.type == "poi" ->
                    info.value?.takeIf { it.trim().isNotEmpty() }
                        ?.takeIf { !it.isValidAddressLine() }
                        ?.let {
                            getString(
                                R.string.infoNotContainSpecialMessage,
                                info.label.trim()
                            )
                        }

                // No blank filter applies here, so any non-null value without a slash gets the
                // enter-required message. A null value passes.
                info.type == "dob" -> {
                    info.value?.takeIf { !it.containsSlash() }?.let {
                        getString(R.string.enterRequiredInfoMessage, info.label.trim())
                    }
                }

                info.type == "doi" ->
                    info.value?.takeIf { !it.containsSlash() }?.let {
                        getString(R.string.enterRequiredInfoMessage, info.label.trim())
                    }

                else -> null
            }

            // Ends the loop at the first non-blank message, so at most one error is ever reported.
            if (!errorMessage.isNullOrBlank()) {
                log(LogLevel.ERROR, "❌ UpdateExtInfo validation failed for ${info.type}: $errorMessage")
                break
            }
        }

        // DOB < DOI: the issue date must be after the birth date
        if (errorMessage.isBlank()) {
            // Uses the original order and the first item of each type, so any later duplicate dob
            // or doi items are not compared.
            val dobItem = extInfo?.firstOrNull { it.type == "dob" }
            val doiItem = extInfo?.firstOrNull { it.type == "doi" }

            if (dobItem != null && doiItem != null) {
                // A null or unparseable date becomes 0, which the check below uses to tell "no
                // usable birth date" apart from a real one.
                val dobMillis = dobItem.value?.parseDate()?.time.orDefault(0L)
                val doiMillis = doiItem.value?.parseDate()?.time.orDefault(0L)

                // An unparsed dob (0) skips the check. If dob parses but doi does not, doiMillis
                // is 0 and any positive dob fails. Equal dates also fail because the comparison is
                // >=.
                if (dobMillis >= doiMillis && dobMillis != 0L) {
                    errorMessage = getString(
                        R.string.infoMustbeAfterDay,
                        doiItem.label,
                        dobItem.label
                    )
                    log(LogLevel.ERROR, "❌ UpdateExtInfo DOB/DOI validation failed: $errorMessage")
                }
            }
        }

        // Throws for either a per-item error or a date-order error.
        if (!errorMessage.isNullOrBlank()) {
            throw RequestValidationException(errorMessage)
        }

        // A missing user makes request null, which is turned into the login-required error below.
        val request = if (useCaseParam.user != null) {
            log(
                LogLevel.DEBUG,
                "\uD83D\uDD27 Building ExtInfo from validated fields"
            )

            // Fields for types not present keep ExtInfo's defaults, a repeated type overwrites
            // earlier values, and unknown types are ignored.
            val mappedExtInfo = ExtInfo()
            extInfo?.forEach { item ->
                when (item.type) {
                    "address" -> mappedExtInfo.address = item.value
                    "id" -> mappedExtInfo.id = item.value
                    // Dates are sent in seconds
                    "dob" -> mappedExtInfo.dob = item.value?.parseDate()?.time.orDefault(0L) / 1000L
                    "doi" -> mappedExtInfo.doi = item.value?.parseDate()?.time.orDefault(0L) / 1000L
                    "poi" -> mappedExtInfo.poi = item.value
                    "name" -> mappedExtInfo.name = item.value
                    "email" -> mappedExtInfo.email = item.value
                    "phone" -> mappedExtInfo.phone = item.value
                }
            }
            UpdateExtInfoRequest(
                gameId = useCaseParam.gameId,
                user = useCaseParam.user,
                extInfo = mappedExtInfo,
            )
        } else {
            null
        }

        // This is null only when user was null, because every other failure has already thrown.
        if (request == null) {
            log(
                LogLevel.ERROR,
                "❌ UpdateExtInfo validation failed: user not logged in",
            )
            throw RequestValidationException(getString(R.string.needLoginToUseFeatureMessage))
        }

        log(
            LogLevel.INFO,
            "✅ Validation completed — using provided request: ${request.toJsonPretty()}",
        )
        return request
    }

    /**
     * Logs by outcome only. Every branch returns the same result object, so callers see failures
     * as Resource values rather than exceptions.
     */
    override suspend fun execute(request: UpdateExtInfoRequest): Resource<UpdateExtInfoResult> {
        log(LogLevel.DEBUG, "\uD83E\uDDE9 Executing UpdateExtInfo...")
        log(LogLevel.DEBUG, "\uD83D\uDCE6 Param[request]: ${request.toJsonPretty()}")
        // The request reaching here is the one returned by buildRequest, with already validated
        // and mapped fields.
        val result = repository.updateExtInfo(request)
        when (result) {
            is Resource.ResourceSuccess -> {
                ResultUnwrapper.unwrap(result)
                log(
                    LogLevel.INFO,
                    "✅ Update ext info succeeded",
                )
            }

            is Resource.ErrorResource ->
                log(
                    LogLevel.ERROR,
                    "❌ Update ext info failed: ${result.detail}",
                )

            is Resource.FailureResource ->
                log(
                    LogLevel.ERROR,
                    "❌ Update ext info failed: ${result.detail}",
                )

            is Resource.CancelledResource ->
                log(
                    LogLevel.ERROR,
                    "❌ Update ext info failed: ${result.detail}",
                )

            else -> Unit
        }

        log(
            LogLevel.INFO,
            "\uD83C\uDFC1 Finished executing UpdateExtInfo with result: $result"
        )
        // The repository's Resource is returned unchanged whether it succeeded, failed, errored or
        // was cancelled.
        return result
    }
}
