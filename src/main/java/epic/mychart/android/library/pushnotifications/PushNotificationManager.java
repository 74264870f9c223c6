package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.prelogin.ServerLookup;

/**
 * The organization of the push notification the app was opened from, until the login screen has shown it.
 */
public class PushNotificationManager
{
    private static final PushNotificationManager INSTANCE = new PushNotificationManager();

    private String pendingOrgId;
    private String loginOrgId;

    public static PushNotificationManager getInstance()
    {
        return INSTANCE;
    }

    public String getPendingOrgId()
    {
        return pendingOrgId;
    }

    /**
     * The notification that opened the app is about its organization.
     */
    public void setPendingOrgId(String orgId)
    {
        pendingOrgId = orgId;
    }

    /**
     * The login screen shows a page for the notification: the login of the notification's organization is still to
     * start, once its own page is shown. A page shown with no notification pending leaves that login as it is.
     */
    public void consumePending()
    {
        if (pendingOrgId != null)
        {
            loginOrgId = ServerLookup.normalizeOrgId(pendingOrgId);
        }
        pendingOrgId = null;
    }

    /**
     * Whether the organization just shown is the notification's, whose login is to start; answered yes once. Its id
     * matches as the login screen matches it: the same, or extended with a dash.
     */
    public boolean consumeLogin(String shownOrgId)
    {
        boolean login = loginOrgId != null && (shownOrgId.equals(loginOrgId) || shownOrgId.startsWith(loginOrgId + "-"));
        if (login)
        {
            loginOrgId = null;
        }
        return login;
    }
}
