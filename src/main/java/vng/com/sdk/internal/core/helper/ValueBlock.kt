/*
 * What to do with a value once it is there: the block that AsyncValue's observe hands the value to.
 */
package vng.com.sdk.internal.core.helper

class ValueBlock<T>(val onValue: (T) -> Unit)
