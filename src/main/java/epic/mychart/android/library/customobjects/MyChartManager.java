package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.general.MainActivity;
import epic.mychart.android.library.utilities.PrefsUtil;

/**
 * App configuration. This is the generic app for many organizations: not branded for one organization, and
 * neither a submitted nor a self-submitted build of one.
 */
public class MyChartManager
{
    private static String serverUrl;

    public static boolean isBrandedApp()
    {
        return false;
    }

    public static boolean isEpicSubmittedApp()
    {
        return false;
    }

    public static boolean isSelfSubmittedApp()
    {
        return false;
    }

    /**
     * The address of the organizations' phonebook, a setting with a local default.
     */
    public static String getPhonebookUrl()
    {
        return PrefsUtil.getString("PhonebookUrl", "http://localhost:8411/");
    }

    /**
     * Points the app at the server of the organization that is being signed in to.
     */
    public static void setServerUrl(String url)
    {
        serverUrl = url;
    }

    public static String getServerUrl()
    {
        return serverUrl;
    }

    public static Intent getMainActivityIntentInternal(Context context)
    {
        return new Intent(context, MainActivity.class);
    }
}
