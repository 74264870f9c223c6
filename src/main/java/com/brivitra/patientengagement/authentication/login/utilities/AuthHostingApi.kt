/*
 * Top-level shortcut to the host application's authentication calls; null when the application
 * doesn't implement them.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication

fun getAuthHostingApi(): IAuthenticationComponentHostingApplication? =
    IAuthenticationComponentHostingApplication.getInstance()
