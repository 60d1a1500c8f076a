/*
 * The old name of the fetchConfig listener.
 */
package vng.com.gtsdk

typealias FetchConfigListener = vng.com.sdk.core.interfaces.FetchConfigListener
