package com.brivitra.patientengagement.authentication.login.fragments

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import com.brivitra.patientengagement.authentication.R
import epic.mychart.android.library.utilities.ServerPrefs

/**
 * Asks for the passcode set up for an organization on this device. The right passcode hands over the device token it
 * guards; after [MAX_ATTEMPTS] wrong ones the passcode is cleared from the device.
 */
class EnterPasscodeDialogFragment : DialogFragment() {
    /**
     * Hears how the passcode entry ended.
     */
    interface IPasscodeListener {
        fun onPasscodeSuccess(deviceTokenUsername: String, deviceToken: String)

        fun onPasscodeOutOfAttempts()
    }

    private var listener: IPasscodeListener? = null

    fun setOnPasscodeListener(listener: IPasscodeListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val orgId = requireArguments().getString(KEY_ORG_ID) ?: ""
        val passcode = ServerPrefs.getPasscode(orgId)
        // The count is kept on the device, so closing and reopening the dialog gives no new attempts.
        var attemptsLeft = ServerPrefs.getPasscodeAttemptsLeft(orgId, MAX_ATTEMPTS)

        val field = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            backgroundTintList = ColorStateList.valueOf(requireArguments().getInt(KEY_TINT_COLOR))
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.wp_login_passcode_title)
            .setMessage(R.string.wp_login_passcode_message)
            .setView(field)
            .setNegativeButton(R.string.wp_generic_cancel, null)
            .create()

        // The entry is checked once it is as long as the passcode.
        field.doAfterTextChanged { text ->
            if (text == null || text.length < passcode.length) {
                return@doAfterTextChanged
            }
            if (text.toString() == passcode) {
                ServerPrefs.setPasscodeAttemptsLeft(orgId, MAX_ATTEMPTS)
                dismiss()
                listener?.onPasscodeSuccess(ServerPrefs.getDeviceUsername(orgId), ServerPrefs.getDeviceToken(orgId))
            } else if (--attemptsLeft > 0) {
                ServerPrefs.setPasscodeAttemptsLeft(orgId, attemptsLeft)
                text.clear()
                dialog.setMessage(getString(R.string.wp_login_passcode_wrong, attemptsLeft))
            } else {
                ServerPrefs.clearSavedPassword(context, orgId)
                ServerPrefs.setPasscodeAttemptsLeft(orgId, MAX_ATTEMPTS)
                dismiss()
                listener?.onPasscodeOutOfAttempts()
            }
        }
        return dialog
    }

    companion object {
        private const val KEY_TINT_COLOR = "EnterPasscodeDialogFragment#TINT_COLOR"
        private const val KEY_ORG_ID = "EnterPasscodeDialogFragment#ORG_ID"
        private const val MAX_ATTEMPTS = 3

        @JvmStatic
        fun getInstance(@ColorInt tintColor: Int, orgId: String): EnterPasscodeDialogFragment =
            EnterPasscodeDialogFragment().apply {
                arguments = bundleOf(KEY_TINT_COLOR to tintColor, KEY_ORG_ID to orgId)
            }
    }
}
