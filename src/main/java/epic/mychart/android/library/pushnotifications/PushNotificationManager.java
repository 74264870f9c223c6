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
     * start, if that page is its own.
     */
    public void consumePending()
    {
        loginOrgId = ServerLookup.normalizeOrgId(pendingOrgId);
        pendingOrgId = null;
    }

    /**
     * Whether the organization just shown is the notification's, whose login is to start; answered once. Its id
     * matches as the login screen matches it: the same, or extended with a dash.
     */
    public boolean consumeLogin(String shownOrgId)
    {
        boolean login = loginOrgId != null && (shownOrgId.equals(loginOrgId) || shownOrgId.startsWith(loginOrgId + "-"));
        loginOrgId = null;
        return login;
    }
}
