package com.brivitra.patientengagement.core.session

import android.app.Application

/**
 * Holds the running application and the theme of the organization the user is signed in to (null while nobody
 * is signed in).
 */
object ContextProvider {
    @JvmStatic
    var application: Application? = null

    private var currentTheme: IPETheme? = null

    @JvmStatic
    fun getCurrentTheme(): IPETheme? = currentTheme

    @JvmStatic
    fun setCurrentTheme(theme: IPETheme?) {
        currentTheme = theme
    }
}
