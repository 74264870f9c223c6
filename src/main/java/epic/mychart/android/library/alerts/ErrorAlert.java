/*
 * Shows an error message at once, with no title, in a dialog whose only button, OK, just closes
 * it.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

public class ErrorAlert
{
    public static void show(Context context, String message)
    {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.wp_generic_ok, null).show();
    }
}
