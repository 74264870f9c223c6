package epic.mychart.android.library.pushnotifications;

import android.net.Uri;

/**
 * The link the app was opened with, until the login screen has used it.
 */
public class PushDeepLinkStore
{
    private static final PushDeepLinkStore INSTANCE = new PushDeepLinkStore();

    private String url;

    public static PushDeepLinkStore getInstance()
    {
        return INSTANCE;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void clear()
    {
        url = null;
    }

    public String getAuthToken()
    {
        return getParameter("authtoken");
    }

    public String getOrgId()
    {
        return getParameter("orgid");
    }

    // Parameter names are matched ignoring case, as the login screen reads them.
    private String getParameter(String name)
    {
        if (url == null)
        {
            return null;
        }
        Uri uri = Uri.parse(url);
        for (String parameter : uri.getQueryParameterNames())
        {
            if (parameter.equalsIgnoreCase(name))
            {
                return uri.getQueryParameter(parameter);
            }
        }
        return null;
    }
}
