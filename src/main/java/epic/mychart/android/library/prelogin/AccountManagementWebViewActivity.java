package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one of the organization's account pages (reset password, forgot username, sign up) from its phonebook entry,
 * titled with the organization's name.
 */
public class AccountManagementWebViewActivity extends AppCompatActivity
{
    public enum InitialPage
    {
        ResetPassword,
        ResetPasswordOnMaxPasswordAttemptsExceeded,
        ForgotUsername,
        SignUp
    }

    private static final String EXTRA_URL = "AccountManagementWebViewActivity#EXTRA_URL";
    private static final String EXTRA_TITLE = "AccountManagementWebViewActivity#EXTRA_TITLE";
    private static final String EXTRA_ORG_ID = "AccountManagementWebViewActivity#EXTRA_ORG_ID";

    /**
     * @return An intent to open the organization's page, or null when its phonebook entry has no such page.
     */
    public static Intent createIntent(Context context, WebServer server, InitialPage initialPage)
    {
        String key;
        switch (initialPage)
        {
            case ForgotUsername:
                key = "forgotUsernameUrl";
                break;
            case SignUp:
                key = "signUpUrl";
                break;
            default:
                // Both reset pages are the organization's reset password page.
                key = "resetPasswordUrl";
                break;
        }

        String url = server.getEntry().optString(key);
        if (url.isEmpty())
        {
            return null;
        }
        return new Intent(context, AccountManagementWebViewActivity.class).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, server.getTitle())
                .putExtra(EXTRA_ORG_ID, server.getOrgId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra(EXTRA_TITLE));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's links stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // A finished sign-up lands on its completion page, which carries the new account's OAuth token and
                // may name a page to open once logged in: they go back to the login screen's card.
                Uri page = Uri.parse(url);
                if (url.toLowerCase().contains("signupcomplete") && page.getQueryParameter("token") != null)
                {
                    setResult(RESULT_OK, new Intent().putExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_ORG_ID", getIntent().getStringExtra(EXTRA_ORG_ID))
                            .putExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_TOKEN", page.getQueryParameter("token"))
                            .putExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_DEEP_LINK_URL", page.getQueryParameter("deeplink")));
                    finish();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
