package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri

object WebUtil {
    /** Opens the URL in the browser; an empty URL opens nothing. */
    @JvmStatic
    fun openUrl(context: Context, url: String?) {
        if (url.isNullOrEmpty()) return
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
