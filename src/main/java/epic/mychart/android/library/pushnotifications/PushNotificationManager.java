package epic.mychart.android.library.pushnotifications;

/**
 * The organization of the push notification the app was opened from, until the login screen has shown it.
 */
public class PushNotificationManager
{
    private static final PushNotificationManager INSTANCE = new PushNotificationManager();

    private String pendingOrgId;
    private boolean loginPending;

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
     * The login screen shows the notification's organization: its login is still to start.
     */
    public void consumePending()
    {
        loginPending = pendingOrgId != null;
        pendingOrgId = null;
    }

    /**
     * Whether the organization just shown is a notification's, whose login is to start; answered once.
     */
    public boolean consumeLogin()
    {
        boolean login = loginPending;
        loginPending = false;
        return login;
    }
}
