package com.brivitra.patientengagement.core.component

interface IAuthenticationComponentAPI {
    /**
     * Kinds of tokens that give access to part of a record without logging in.
     */
    enum class RestrictedAccessTokenType {
        PreloginCovidStatus
    }
}
