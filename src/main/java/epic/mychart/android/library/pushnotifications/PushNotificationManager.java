package epic.mychart.android.library.pushnotifications;

/**
 * The organization of the push notification the app was opened from, until the login screen has shown it.
 */
public class PushNotificationManager
{
    private static final PushNotificationManager INSTANCE = new PushNotificationManager();

    private String pendingOrgId;

    public static PushNotificationManager getInstance()
    {
        return INSTANCE;
    }

    public String getPendingOrgId()
    {
        return pendingOrgId;
    }

    public void consumePending()
    {
        pendingOrgId = null;
    }
}
