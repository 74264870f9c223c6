package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;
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
        return new Intent(context, AccountManagementWebViewActivity.class).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, server.getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra(EXTRA_TITLE));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's links stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
