/*
 * Null-tolerant emptiness checks for collections and arrays: a null receiver counts as empty,
 * ifNotEmpty returns the block's result or null, and ifArrayNotEmpty just skips its block.
 */
package vng.com.sdk.internal.core.helper.extensions

internal fun <T, R : Collection<T>?> R.isNotEmpty(): Boolean {
    return !this.isNullOrEmpty()
}

internal inline fun <O, T, R : Collection<T>?> R.ifNotEmpty(block: R.() -> O?): O? {
    return if (this.isNotEmpty()) {
        block()
    } else {
        null
    }
}

internal fun <T> Array<T>?.isArrayNotEmpty(): Boolean {
    return !this.isNullOrEmpty()
}

internal inline fun <T> Array<T>?.ifArrayNotEmpty(block: Array<T>.() -> Unit) {
    if (this != null && this.isNotEmpty()) {
        block(this)
    }
}
