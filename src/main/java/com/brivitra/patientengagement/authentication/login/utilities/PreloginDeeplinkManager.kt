package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.utilities.WebUtil

/**
 * Opens the links of an organization's card before login.
 */
object PreloginDeeplinkManager {
    fun handleDeeplink(context: Context?, organization: OrganizationLogin?, deeplink: String?) {
        if (context == null || organization == null || deeplink.isNullOrBlank()) {
            return
        }
        WebUtil.openUrl(context, deeplink)
    }
}
