package com.brivitra.patientengagement.core.model

import android.content.Context

/**
 * A piece of a record that can be shown before logging in.
 */
interface LiveModel {
    fun open(context: Context)
}
