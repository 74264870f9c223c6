/*
 * Builds themed alert dialogs as DialogFragments. createFragment puts the title and message in the
 * fragment's arguments. The button setters add their texts to that same bundle and keep the
 * listeners in fields. onCreateDialog builds the dialog from the bundle and those fields, and
 * onStart tints both buttons once the dialog is showing. The setters must run after
 * createFragment, because they write into the arguments it created.
 */
package com.brivitra.patientengagement.core.utilities

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.brivitra.patientengagement.core.session.IPETheme

object AlertUtil {
    /** An alert with a title (null: none) and a message; its buttons take the theme's tint colour. */
    @JvmStatic
    fun createFragment(
        context: Context,
        theme: IPETheme?,
        title: String?,
        message: String,
        cancelable: Boolean
    ): AlertDialogFragment = AlertDialogFragment().apply {
        this.theme = theme
        arguments = bundleOf(TITLE to title, MESSAGE to message)
        isCancelable = cancelable
    }

    /**
     * Bundle keys shared by createFragment, the button setters and onCreateDialog.
     */
    private const val TITLE = "title"
    private const val MESSAGE = "message"
    private const val POSITIVE = "positive"
    private const val NEGATIVE = "negative"

    /**
     * The alert's fragment. The texts survive its recreation; the listeners and the theme don't, so
     * a recreated alert's buttons only close it.
     */
    class AlertDialogFragment : DialogFragment() {
        internal var theme: IPETheme? = null
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var negativeListener: DialogInterface.OnClickListener? = null

        fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?) {
            // requireArguments throws when no arguments were set, so this works only on a fragment
            // made by createFragment.
            requireArguments().putString(POSITIVE, text)
            positiveListener = listener
        }

        /** The positive button as the platform's OK. */
        fun setPositiveButton(context: Context, listener: DialogInterface.OnClickListener?) =
            setPositiveButton(context.getString(android.R.string.ok), listener)

        fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener?) {
            requireArguments().putString(NEGATIVE, text)
            negativeListener = listener
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            // If a button's setter never ran, its key is absent and its text reads back as null
            // here.
            return AlertDialog.Builder(requireContext())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(POSITIVE), positiveListener)
                .setNegativeButton(args.getString(NEGATIVE), negativeListener)
                .create()
        }

        override fun onStart() {
            // DialogFragment shows its dialog in super.onStart(), and the buttons exist only after
            // that, so the tint must come after this call.
            super.onStart()
            // A null here, as when no theme was set, leaves both buttons in their default colour.
            val color = theme?.getBrandedColor(requireContext(), IPETheme.BrandedColor.TINT_COLOR) ?: return
            // The cast holds because onCreateDialog always returns an AlertDialog.
            val dialog = dialog as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color)
        }
    }
}
