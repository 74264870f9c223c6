package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.Context
import android.content.Intent

object BroadcastManager {
    /** Sends the action as a broadcast that only this app receives. */
    fun sendBroadcast(context: Context, action: String) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
    }
}
