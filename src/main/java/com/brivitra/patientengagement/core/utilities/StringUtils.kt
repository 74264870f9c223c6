/*
 * Gives Java callers Kotlin's null-or-empty check; a string of spaces counts as not empty.
 */
package com.brivitra.patientengagement.core.utilities

object StringUtils {
    @JvmStatic
    fun isNullOrEmpty(value: CharSequence?): Boolean = value.isNullOrEmpty()
}
