package epic.mychart.android.library.customobjects;

import epic.mychart.android.library.utilities.PrefsUtil;

/**
 * App configuration: which servers the app talks to.
 */
public class MyChartManager
{
    private static String serverUrl;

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
}
