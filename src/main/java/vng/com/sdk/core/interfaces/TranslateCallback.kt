/*
 * Receives the translated text, or the input text when it could not be translated.
 */
package vng.com.sdk.core.interfaces

interface TranslateCallback {
    fun onComplete(output: String)
}
