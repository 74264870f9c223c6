/*
 * Holds restricted-access tokens in memory, keyed by token type and organization id. Code in this
 * module stores them with put, and any caller can ask whether one exists.
 */
package com.brivitra.patientengagement.authentication.utilities

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI

/**
 * The restricted-access tokens the organizations hand out, by kind and organization.
 */
object RestrictedAccessTokens {
    private val tokens = HashMap<Pair<IAuthenticationComponentAPI.RestrictedAccessTokenType, String>, String>()

    @JvmStatic
    fun hasToken(type: IAuthenticationComponentAPI.RestrictedAccessTokenType, orgId: String): Boolean =
        tokens.containsKey(type to orgId)

    internal fun put(type: IAuthenticationComponentAPI.RestrictedAccessTokenType, orgId: String, token: String) {
        // A second put for the same type and organization replaces the earlier token.
        tokens[type to orgId] = token
    }
}
