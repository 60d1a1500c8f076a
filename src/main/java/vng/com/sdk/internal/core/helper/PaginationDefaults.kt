/*
 * Fixed values of lists and forms: the load-more offset of paged lists and the passwords the
 * password check refuses as too simple.
 */
package vng.com.sdk.internal.core.helper

object PaginationDefaults {
    @JvmStatic
    fun defaultLoadOffset(): Int = 3

    object CommonPasswords {
        private val weak = listOf("12345678", "123456789", "1234567890", "11111111", "00000000", "password", "qwertyui", "abc12345")

        @JvmStatic
        fun getWeakPasswords(): Iterable<String> = weak
    }
}
