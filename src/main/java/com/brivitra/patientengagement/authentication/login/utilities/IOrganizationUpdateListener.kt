/*
 * Lets a lambda be the callback LoginLiveModel runs when an organization is replaced.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin

fun interface IOrganizationUpdateListener {
    fun onOrganizationUpdated(organization: OrganizationLogin)
}
