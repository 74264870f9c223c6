package com.brivitra.patientengagement.authentication.login.models

import androidx.lifecycle.ViewModel
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener

/**
 * The organizations of the login screen, shared by all of its organization cards.
 */
class LoginLiveModel : ViewModel() {
    private val organizations = HashMap<String, OrganizationLogin>()
    private val listeners = HashMap<String, MutableList<IOrganizationUpdateListener>>()

    fun getOrganization(orgId: String): OrganizationLogin? = organizations[orgId]

    fun addListener(organization: OrganizationLogin, listener: IOrganizationUpdateListener) {
        listeners.getOrPut(organization.orgId) { ArrayList() }.add(listener)
    }

    fun removeListener(listener: IOrganizationUpdateListener) {
        listeners.values.forEach { it.remove(listener) }
    }

    /**
     * Adds the organization, or replaces it and tells its cards.
     */
    fun setOrganization(organization: OrganizationLogin) {
        val previous = organizations.put(organization.orgId, organization)
        if (previous != null) {
            listeners[organization.orgId]?.forEach { it.onOrganizationUpdated(organization) }
        }
    }
}
