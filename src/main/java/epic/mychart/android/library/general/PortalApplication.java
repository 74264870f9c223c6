package epic.mychart.android.library.general;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;

import javax.crypto.Cipher;

import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.OrgStorage;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PrefsUtil;
import epic.mychart.android.library.utilities.ServerPrefs;

/**
 * The app's Application. It hosts the authentication component: the login cards reach the organization's
 * account pages and the device's saved organizations through it.
 */
public class PortalApplication extends Application implements IAuthenticationComponentHostingApplication, IMyChartRefComponentAPI
{
    private String postSignupDeepLink;

    @Override
    public void onCreate()
    {
        super.onCreate();
        PrefsUtil.init(this);
        ContextProvider.setApplication(this);
    }

    private static boolean hasPage(IPEPhonebookEntry entry, String key)
    {
        return !((WebServer) entry).getEntry().optString(key).isEmpty();
    }

    private static void openPage(Context context, IPEPhonebookEntry entry, AccountManagementWebViewActivity.InitialPage page)
    {
        Intent intent = AccountManagementWebViewActivity.createIntent(context, (WebServer) entry, page);
        if (intent != null)
        {
            context.startActivity(intent);
        }
    }

    @Override
    public boolean canLaunchSignUpWorkflow(IPEPhonebookEntry phonebookEntry)
    {
        return hasPage(phonebookEntry, "signUpUrl");
    }

    /**
     * The sign-up page answers with the new account's token, which the login screen hands to the card.
     */
    @Override
    public void launchSignUpWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme)
    {
        Intent intent = AccountManagementWebViewActivity.createIntent(context, (WebServer) phonebookEntry, AccountManagementWebViewActivity.InitialPage.SignUp);
        if (intent != null)
        {
            ((Activity) context).startActivityForResult(intent, PreloginDeeplinkManager.REQUEST_CODE_CARD_RESULT);
        }
    }

    @Override
    public boolean canLaunchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry)
    {
        return hasPage(phonebookEntry, "forgotUsernameUrl");
    }

    @Override
    public void launchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme)
    {
        openPage(context, phonebookEntry, AccountManagementWebViewActivity.InitialPage.ForgotUsername);
    }

    @Override
    public boolean canLaunchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry)
    {
        return hasPage(phonebookEntry, "resetPasswordUrl");
    }

    @Override
    public void launchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme)
    {
        openPage(context, phonebookEntry, AccountManagementWebViewActivity.InitialPage.ResetPassword);
    }

    /**
     * The main screen opens the link once the new account has logged in.
     */
    @Override
    public void pendPostSignupDeepLink(Context context, String deepLinkUrl)
    {
        postSignupDeepLink = deepLinkUrl;
    }

    /**
     * The link a sign-up asked to open after its login, handed out once.
     */
    public String takePostSignupDeepLink()
    {
        String deepLink = postSignupDeepLink;
        postSignupDeepLink = null;
        return deepLink;
    }

    @Override
    public String getDeviceTokenLoginUsername(String orgId)
    {
        return ServerPrefs.getDeviceUsername(orgId);
    }

    /**
     * The cipher comes from a biometric check that unlocked the organization's key: only with it is the stored token
     * handed out.
     */
    @Override
    public String getDeviceBiometricLoginToken(String orgId, Cipher cipher)
    {
        return cipher == null ? null : ServerPrefs.getBiometricToken(orgId);
    }

    @Override
    public void disableBiometricLogin(Context context, String orgId)
    {
        ServerPrefs.disableBiometric(orgId);
    }

    @Override
    public void removeOrganization(Context context, String orgId)
    {
        OrgStorage.removeOrg(orgId);
    }

    /**
     * Usernames are remembered unless the device's setting says otherwise.
     */
    @Override
    public boolean isRememberUsernameDisabled()
    {
        return !PrefsUtil.getBoolean("RememberUsername", true);
    }
}
