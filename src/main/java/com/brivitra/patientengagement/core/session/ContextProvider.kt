package com.brivitra.patientengagement.core.session

/**
 * Holds the theme of the organization the user is signed in to; null while nobody is signed in.
 */
object ContextProvider {
    private var currentTheme: IPETheme? = null

    @JvmStatic
    fun getCurrentTheme(): IPETheme? = currentTheme

    @JvmStatic
    fun setCurrentTheme(theme: IPETheme?) {
        currentTheme = theme
    }
}
