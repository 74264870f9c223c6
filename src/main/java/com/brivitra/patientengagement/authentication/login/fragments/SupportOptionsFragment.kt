package com.brivitra.patientengagement.authentication.login.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel
import com.brivitra.patientengagement.core.utilities.WebUtil

/**
 * Lists the support options of an organization; choosing one opens its address.
 */
class SupportOptionsFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The organizations live in the login screen's shared model.
        val options = ViewModelProvider(requireActivity())[LoginLiveModel::class.java]
            .getOrganization(args.getString(KEY_ORG_ID) ?: "")?.supportOptions ?: emptyList()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(KEY_TITLE) ?: getString(R.string.wp_login_need_help_button))
            .setItems(options.map { it.label }.toTypedArray()) { _, which ->
                WebUtil.openUrl(requireContext(), options[which].uri)
            }
            .setNegativeButton(R.string.wp_generic_cancel, null)
            .create()
    }

    companion object {
        private const val KEY_ORG_ID = "Org_Id"
        private const val KEY_TITLE = "Title"

        /**
         * The support options of the organization [orgId], under [title] or a default title when null.
         */
        @JvmStatic
        fun getInstance(orgId: String, title: String?): SupportOptionsFragment? = SupportOptionsFragment().apply {
            arguments = bundleOf(KEY_ORG_ID to orgId, KEY_TITLE to title)
        }
    }
}
