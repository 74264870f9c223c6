package epic.mychart.android.library.pushnotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.prelogin.LoginActivity;

/**
 * Where a link to the app or a push notification opens it: the link and the notification's organization are kept for
 * the login screen, which is then brought up to use them.
 */
public class PushLaunchActivity extends Activity
{
    /**
     * The organization of the push notification, on the notification's launch Intent.
     */
    public static final String EXTRA_ORG_ID = "PushLaunchActivity#EXTRA_ORG_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null)
        {
            PushDeepLinkStore.getInstance().setUrl(getIntent().getDataString());
        }
        if (getIntent().hasExtra(EXTRA_ORG_ID))
        {
            PushNotificationManager.getInstance().setPendingOrgId(getIntent().getStringExtra(EXTRA_ORG_ID));
        }
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
