package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.utilities.ServerPrefs;

/**
 * Answers a failed passcode or biometric login of a card: the device's credentials for that organization no longer
 * work, so they are dropped and the card offers what is left.
 */
public class SecondaryLoginHandler
{
    public enum AuthFactor
    {
        PASSWORD
    }

    /**
     * A passcode or biometric login of an organization.
     */
    public static class LoginAttempt
    {
        private final String orgId;
        private final LoginActivity.SecondaryLoginMethod method;

        public LoginAttempt(String orgId, LoginActivity.SecondaryLoginMethod method)
        {
            this.orgId = orgId;
            this.method = method;
        }
    }

    private final LoginActivity loginActivity;

    public SecondaryLoginHandler(LoginActivity loginActivity)
    {
        this.loginActivity = loginActivity;
    }

    /**
     * The server wants the factor itself (the password) before the quick login works again.
     */
    public void handleAuthFactor(LoginAttempt attempt, AuthFactor factor)
    {
        dropCredentials(attempt.orgId, attempt.method);
    }

    public void handleFailure(LoginAttempt attempt, WebServer server)
    {
        dropCredentials(server.getOrgId(), attempt == null ? null : attempt.method);
    }

    private void dropCredentials(String orgId, LoginActivity.SecondaryLoginMethod method)
    {
        if (method == LoginActivity.SecondaryLoginMethod.BIOMETRIC)
        {
            ServerPrefs.disableBiometric(orgId);
        }
        else
        {
            ServerPrefs.clearSavedPassword(loginActivity, orgId);
        }
        loginActivity.updateLoginPage(false);
    }
}
