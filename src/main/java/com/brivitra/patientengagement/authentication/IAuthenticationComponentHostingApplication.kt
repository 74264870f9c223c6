/*
 * Declares the calls that the authentication component makes into the application hosting it, and
 * finds that host. getInstance casts ContextProvider.application, so it returns null whenever the
 * application object does not implement this interface. The sign-up, forgot-username and
 * forgot-password workflows each pair a can-launch check with a launch call that takes the
 * phonebook entry and a theme.
 */
package com.brivitra.patientengagement.authentication

import android.content.Context
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import javax.crypto.Cipher

/**
 * What the authentication component needs from the application that hosts it.
 */
interface IAuthenticationComponentHostingApplication {
    fun pendPostSignupDeepLink(context: Context, deepLinkUrl: String)
    fun getDeviceTokenLoginUsername(orgId: String): String?
    fun getDeviceBiometricLoginToken(orgId: String, cipher: Cipher?): String?
    fun canLaunchSignUpWorkflow(phonebookEntry: IPEPhonebookEntry): Boolean
    fun launchSignUpWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry, theme: IPETheme)
    fun canLaunchForgotUsernameWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry): Boolean
    fun launchForgotUsernameWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry, theme: IPETheme)
    fun canLaunchForgotPasswordWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry): Boolean
    fun launchForgotPasswordWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry, theme: IPETheme)

    companion object {
        // @JvmStatic lets Java callers reach getInstance directly on the interface, without going
        // through Companion.
        @JvmStatic
        fun getInstance(): IAuthenticationComponentHostingApplication? =
            ContextProvider.application as? IAuthenticationComponentHostingApplication
    }
}
