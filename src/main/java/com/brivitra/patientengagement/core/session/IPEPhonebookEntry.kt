package com.brivitra.patientengagement.core.session

import android.content.Context

/**
 * An organization of the phonebook as the login card sees it.
 */
interface IPEPhonebookEntry {
    val organizationName: String?
    val myChartBrandName: String?

    fun isUsernamePasswordLoginEnabled(): Boolean
    fun isPasscodeLoginEnabled(): Boolean
    fun isBiometricLoginEnabled(context: Context): Boolean
    fun getStoredUsername(): String?
    fun clearStoredUsername()
}
