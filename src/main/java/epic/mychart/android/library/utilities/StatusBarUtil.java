/*
 * Sets the color of an activity window's status bar in one call.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;

public class StatusBarUtil
{
    public static void setStatusBarColor(Activity activity, int color)
    {
        activity.getWindow().setStatusBarColor(color);
    }
}
