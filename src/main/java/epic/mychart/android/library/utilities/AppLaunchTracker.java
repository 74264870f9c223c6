package epic.mychart.android.library.utilities;

import android.content.Context;

public class AppLaunchTracker
{
    public static void trackLaunch(Context context)
    {
        // This app records no usage.
    }
}
