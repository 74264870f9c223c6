package com.brivitra.patientengagement.core.component

import android.content.Context

/**
 * What the app offers the other components about the organizations saved on this device.
 */
interface IMyChartRefComponentAPI {
    fun disableBiometricLogin(context: Context, orgId: String)

    /**
     * Removes the organization from the saved organizations.
     */
    fun removeOrganization(context: Context, orgId: String)

    /**
     * Whether usernames must not be remembered on this device.
     */
    fun isRememberUsernameDisabled(): Boolean
}
