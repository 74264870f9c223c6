package epic.mychart.android.library.general;

import android.app.Application;

import epic.mychart.android.library.utilities.PrefsUtil;

/**
 * The app's Application.
 */
public class PortalApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        PrefsUtil.init(this);
    }
}
