/*
 * Runs a pre-login screen that shows one login page per organization in a swipeable pager. The
 * selected organization's index lives in a static field that getSelectedIndex clamps, and the
 * toolbar, page background and status bar are recolored for that organization. The server list
 * comes from intent extras, saved state or an asynchronous ServerLookup of the saved org ids.
 * refreshServers then picks the page to show, in this order: a token-login link, a push deep link,
 * then a pending push notification. Password, token and secondary logins all claim the
 * loginInProgress flag, lock the screen orientation and start SecondaryLoginHelper with request
 * code 56446; the result comes back through onActivityResult to onLoginResult, as do the EULA,
 * organization picker and other child screens under their own request codes.
 */
package epic.mychart.android.library.prelogin;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.AnimationUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.ErrorAlert;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customviews.LockingViewPager;
import epic.mychart.android.library.general.AppLifecycle;
import epic.mychart.android.library.general.AppStartup;
import epic.mychart.android.library.general.ServerTheme;
import epic.mychart.android.library.general.SessionCleaner;
import epic.mychart.android.library.pushnotifications.PushDeepLinkStore;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.utilities.ActivityTracker;
import epic.mychart.android.library.utilities.AmountFormatter;
import epic.mychart.android.library.utilities.AppLaunchTracker;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PrefsUtil;
import epic.mychart.android.library.utilities.ServerPrefs;
import epic.mychart.android.library.utilities.StatusBarUtil;
import epic.mychart.android.library.utilities.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Login screen with username and password fields and swipe navigation between multiple organizations.
 */
public class LoginActivity extends PreLoginMyChartActivity implements ViewPager.OnPageChangeListener, TextWatcher, ViewTreeObserver.OnGlobalLayoutListener, SecondaryLoginHelper.LoginListener
{
    /**
     * Static, so it outlives this instance. hasServersToShow reports no servers while it is set,
     * and initServers and restoreFromIntent reset it to false once they act on it.
     */
    public static boolean restartRequested = false;
    /**
     * Static, so the choice carries over to a new LoginActivity. Read it through getSelectedIndex,
     * which pulls it back inside the server list.
     */
    private static int selectedOrgIndex;

    /**
     * Set together with pendingLoginAttempt by onSecondaryLoginClicked and used when a secondary
     * login result arrives. Password and link logins leave whatever an earlier secondary attempt
     * stored here.
     */
    private SecondaryLoginHandler loginHandler;
    private SecondaryLoginHandler.LoginAttempt pendingLoginAttempt;

    /**
     * The pager adapter is built over this same list in bindViews, so the list is changed in place
     * with clear and add, never replaced by a new list.
     */
    private final ArrayList<WebServer> servers = new ArrayList<>();

    /**
     * Updated by onGlobalLayout. onPageSelected passes it to the adapter so a newly selected page
     * matches the current keyboard state.
     */
    public boolean keyboardShown;

    /**
     * Filled by parsePushDeepLink and used, then set to null, by startDeepLinkLogin. All three
     * deep-link fields must be non-empty for a token login to start.
     */
    private String deepLinkAuthToken;
    private String deepLinkOrgId;
    private String deepLinkUsername;

    /**
     * Keyed by org id and holding what the user typed, so a page re-bound after a swipe or a
     * restore shows the same text. An entry with an empty string is kept and takes precedence over
     * the stored username.
     */
    private final HashMap<String, String> usernamesByServer = new HashMap<>();

    private LockingViewPager loginPager;
    private LoginPagerAdapter pagerAdapter;

    private View switchOrgOnboarding;
    private View leftArrow;
    private View rightArrow;
    private View frameParent;

    private ViewGroup indicatorContainer;
    // Saved org ids, separated by '^'.
    private String preferredOrgs;
    /**
     * Becomes an empty string, not null, once it is opened or cleared.
     */
    private String pendingWebUrl; // URL waiting to be opened by openPendingWebUrl().

    /**
     * The background layers that are used to change the background colors
     */
    private ColorDrawable titleBackground;
    /**
     * Created once by applyServerTheme and then animated in place, so the action bar and the frame
     * keep the same drawable objects.
     */
    private ColorDrawable pageBackground;

    /**
     * Kept so applyServerTheme can hand the previous animator back to AnimationUtil.animateColor
     * on the next switch of organization.
     */
    private ObjectAnimator titleColorAnimator;
    private ObjectAnimator pageColorAnimator;

    /**
     * Remembered by onLoginClicked so focus can return to the password field when a failed login
     * result comes back.
     */
    private View passwordField;

    public Button switchOrgButton;

    /**
     * skipKeypad and navigatingAway go through saveState and restoreState; the other flags start
     * fresh with each instance.
     */
    private boolean skipKeypad = false;
    private boolean preferredOrgsRequested = false;
    private boolean eulaAccepted = false;
    private boolean serversLoaded = false;
    private boolean biometricAvailable = false;
    private boolean navigatingAway;

    /**
     * Atomic so getAndSet can claim the single login slot in one step. onLoginResult clears it for
     * every result code except 10000, which sets it.
     */
    private final AtomicBoolean loginInProgress = new AtomicBoolean(false);

    /**
     * Rebuilds the page dots, sets the adapter on the pager again and jumps to the given page
     * without animation. It also stores that page's org id and updates the arrows and the theme.
     * The caller must pass an index that exists in servers.
     */
    private void showServer(int selectedOrgIndex)
    {
        PushNotificationManager.getInstance().consumePending();
        // The dots are recreated from scratch, so their count and order match servers.
        // onPageSelected relies on child i being the dot for server i.
        indicatorContainer.removeAllViews();

        if (servers.size() > 1)
        {
            indicatorContainer.setVisibility(View.VISIBLE);

            float density = getResources().getDisplayMetrics().density;
            // Example: with a density of 2.0, each side of a dot gets 4 pixels of padding.
            int dotPadding = (int) density * 2;

            for (int i = 0; i < servers.size(); i++)
            {
                ImageView indicator = new ImageView(this);

                if (i == selectedOrgIndex)
                {
                    indicator.setImageResource(R.drawable.wp_dot_indicator_full);
                }
                else
                {
                    indicator.setImageResource(R.drawable.wp_dot_indicator_empty);
                }

                indicator.setPadding(dotPadding, dotPadding, dotPadding, dotPadding);
                indicatorContainer.addView(indicator);
            }
        }
        else
        {
            // With one server there is nothing to swipe to, so the dots are hidden. The container
            // has already been emptied above.
            indicatorContainer.setVisibility(View.GONE);
        }

        // Setting the adapter again makes the pager rebuild its pages from the current server list
        // before the item is selected.
        loginPager.setAdapter(pagerAdapter);
        loginPager.setCurrentItem(selectedOrgIndex, false);

        // Save the current org ID.
        PrefsUtil.putString("PrefOrgId", servers.get(selectedOrgIndex).getOrgId());

        // Show the correct arrows.
        updateArrowVisibility(selectedOrgIndex, false);

        // Show correct theme
        applyServerTheme(selectedOrgIndex);
    }

    /**
     * Throws if servers is empty, since getSelectedIndex then returns the raw stored index.
     */
    private String getCurrentOrgId()
    {
        return servers.get(getSelectedIndex()).getOrgId();
    }

    private String getPendingPushOrgId()
    {
        // Falls back to the raw pending id when normalizing yields null or empty, so an id that
        // cannot be normalized is still tried as is.
        String orgId = ServerLookup.normalizeOrgId(PushNotificationManager.getInstance().getPendingOrgId());
        return StringHelper.isNullOrEmpty(orgId) ? PushNotificationManager.getInstance().getPendingOrgId() : orgId;
    }

    /**
     * Chooses the alert text and buttons from the login result. Failed with a reset URL gives a
     * "try again" positive button and a reset-password negative button that opens account
     * management. AppVersionTooLow gives an update button that opens the app store, plus a cancel
     * button. Any other result gets a single OK button.
     */
    private void showLoginError(SecondaryLoginHelper.LoginResult loginResult)
    {
        WebServer server = servers.get(getSelectedIndex());

        String title = loginResult.getErrorTitle(this);
        String message = loginResult.getErrorMessage(this);
        String positiveMessage = getString(R.string.wp_generic_ok);
        // An empty string here means no negative button; the check before setNegativeButton relies
        // on it.
        String negativeMessage = "";

        //If it is invalid credentials and the server allows password reset, put up password reset alert
        if (loginResult == SecondaryLoginHelper.LoginResult.Failed
                && !StringUtils.isNullOrEmpty(server.getResetPasswordUrl()))
        {
            negativeMessage = getString(R.string.wp_alert_option_reset_password_on_invalid_credentials, server.getPasswordLabel(this));
            positiveMessage = getString(R.string.wp_login_alert_tryagain);
            message = getString(R.string.wp_alert_message_wrong_password_canresetpassword,
                    server.getUsernameLabel(this), server.getPasswordLabel(this));
        }
        // If it's a version too low error, offer a link to the app store
        else if (loginResult == SecondaryLoginHelper.LoginResult.AppVersionTooLow)
        {
            positiveMessage = getString(R.string.wp_login_updateinappstore);
            negativeMessage = getString(R.string.wp_generic_button_title_cancel);
        }


        // With no message no dialog is shown, but the orientation lock taken when the login
        // started is still released.
        if (StringUtils.isNullOrEmpty(message))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            return;
        }

        // The dialog is styled with the selected server's theme.
        AlertUtil.AlertDialogFragment dialog = AlertUtil.createFragment(this, new ServerTheme(this, server), title, message, false);

        if (!StringUtils.isNullOrEmpty(positiveMessage))
        {
            dialog.setPositiveButton(positiveMessage, (d, w) ->
            {
                if (loginResult == SecondaryLoginHelper.LoginResult.AppVersionTooLow)
                {
                    AmountFormatter.openAppStore(this);
                }

                // Both button handlers release the orientation lock taken at login start, so the
                // screen can rotate again however the alert is dismissed.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            });
        }
        if (!StringUtils.isNullOrEmpty(negativeMessage))
        {
            dialog.setNegativeButton(negativeMessage, (d, w) ->
            {
                if (loginResult == SecondaryLoginHelper.LoginResult.Failed)
                    openAccountManagement(AccountManagementWebViewActivity.InitialPage.ResetPassword);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            });
        }

        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Matches the exact org id, or a server id that starts with the given id plus a hyphen. For
     * "abc", both "abc" and "abc-2" match, and the first match in list order wins. Returns null
     * when nothing matches.
     */
    private WebServer findServerById(String orgId)
    {
        for (int i = 0; i < servers.size(); i++)
        {
            boolean matches = servers.get(i).getOrgId().equals(orgId) || servers.get(i).getOrgId().startsWith(orgId + "-");
            if (matches)
            {
                return servers.get(i);
            }
        }

        return null;
    }

    /**
     * Uses the same matching as findServerById but returns the position, or -1 when absent.
     * refreshServers and selectPushOrg use the position to set selectedOrgIndex.
     */
    private int indexOfServer(String orgId)
    {
        for (int i = 0; i < servers.size(); i++)
        {
            boolean matches = servers.get(i).getOrgId().equals(orgId) || servers.get(i).getOrgId().startsWith(orgId + "-");

            if (matches)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Fills servers by one of four paths. A branded app outside phonebook mode gets only the
     * default server. A requested restart reloads the saved org ids. An empty list is filled from
     * intent extras or the saved ids. Otherwise the current list is shown again. serversLoaded is
     * cleared first, and only refreshServers sets it again.
     */
    private void initServers()
    {
        serversLoaded = false;

        // Branded apps outside phonebook mode only show the default server.
        if (MyChartManager.isBrandedApp() && WebServer.getServerMode() != WebServer.ServerMode.CUSTOM_SERVER_PHONEBOOK)
        {
            // The restart flag is cleared before restartLogin, so hasServersToShow sees the new
            // single-server list.
            restartRequested = false;
            restartLogin();

            servers.clear();
            servers.add(WebServer.getDefaultServer(this));
            // The single default server is saved so the stored org list matches what is shown.
            OrgStorage.saveServers(servers);

            refreshServers();
        }
        else if (restartRequested)
        {
            restartRequested = false;
            if (!StringUtils.isNullOrEmpty(preferredOrgs))
            {
                // The ids are stored as one string joined by '^'. Splitting gives them back in
                // saved order, and loadPreferredServers keeps that order.
                loadPreferredServers(AmountFormatter.split(preferredOrgs, '^'));
            }
            else
            {
                // If there's no servers to use, quit.
                finish();
            }
        }
        // With no servers yet, check the intent extras and otherwise look up the saved orgs
        else if (servers.size() == 0)
        {
            // These extras are written by putServerExtras through newIntent.
            List<WebServer> orgs = getIntent().getParcelableArrayListExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs");
            // In Epic-submitted phonebook mode, the default server comes first.
            if (orgs != null && MyChartManager.isEpicSubmittedApp() && WebServer.getServerMode() == WebServer.ServerMode.CUSTOM_SERVER_PHONEBOOK)
            {
                // Inserted at the front of the list read from the intent, so the default server
                // takes page 0 and each listed org moves one page to the right.
                orgs.add(0, WebServer.getDefaultServer(this));
            }
            if (orgs != null && !orgs.isEmpty())
            {
                if (orgs.size() == 1)
                {
                    // With a single org, the biometric state is decided now from that org's
                    // settings.
                    updateBiometricState(orgs.get(0));
                }
                servers.addAll(orgs);

                // A non-negative extra takes precedence. Otherwise a negative static index is
                // reset to 0, and a valid index left by an earlier instance is kept.
                int restoredOrgIndex = getIntent().getIntExtra("mychart.prelogin.LoginActivity.Extras_Selected_Org", -1);
                if (restoredOrgIndex >= 0)
                {
                    selectedOrgIndex = restoredOrgIndex;
                }
                else if (selectedOrgIndex < 0)
                {
                    selectedOrgIndex = 0;
                }

                int index = getSelectedIndex();
                String restoredUsername = getIntent().getStringExtra("mychart.prelogin.LoginActivity.Extras_UserName");

                if (!StringUtils.isNullOrEmpty(restoredUsername))
                {
                    // Seeds the typed-username cache for the selected org, so its page shows the
                    // name passed in the intent.
                    usernamesByServer.put(servers.get(index).getOrgId(), restoredUsername);
                }

                refreshServers();
            }
            else if (!StringUtils.isNullOrEmpty(preferredOrgs))
            {
                // Used only when the intent gave no org list. The lookup is asynchronous, and its
                // listener refreshes the pages.
                List<String> orgIds = AmountFormatter.split(preferredOrgs, '^');
                if (!orgIds.isEmpty())
                {
                    loadPreferredServers(orgIds);
                }
            }
        }
        else
        {
            refreshServers();
        }
    }

    /**
     * Handles a login that did not succeed. It restores the locale, returns focus to the password
     * field and lets a stored secondary-login handler react to secondary-login results. It then
     * shows the error alert; only the reset-password-on-max-attempts case skips the alert.
     */
    private void handleSecondaryLoginResult(Intent data)
    {
        // Reset the locale after coming back from the login
        if (!MyChartManager.isEpicSubmittedApp())
        {
            // Done for apps where the submitted-app check is false; for submitted apps
            // attachBaseContext applies the locale instead.
            LocaleUtil.applyLocale(getResources());
        }

        if (passwordField != null)
        {
            passwordField.requestFocus();
        }

        SecondaryLoginHelper.LoginResult loginResult = SecondaryLoginHelper.getLoginResult(data);

        switch (loginResult)
        {
            case SecondaryLoginPasswordExpired:
                // Both values exist only after onSecondaryLoginClicked has run. Without them, the
                // result falls through to the alert.
                if (loginHandler != null && pendingLoginAttempt != null)
                {
                    loginHandler.handleAuthFactor(pendingLoginAttempt, SecondaryLoginHandler.AuthFactor.PASSWORD);
                }
                break;
            case SecondaryLoginUnknownError:
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginPasswordChanged:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginDeviceNotFound:
                // These five results all go to the handler's failure path for the selected server
                // before the alert is shown.
                notifySecondaryLoginFailed();
                break;
            case PasswordExpired:
            {
                // A plain PasswordExpired also wipes the saved username and password for the
                // selected org, so a later secondary login for it cannot reuse them.
                final WebServer server = servers.get(getSelectedIndex());
                ServerPrefs.clearSavedPassword(getContext(), server.getOrgId());
                ServerPrefs.clearSavedUsername(getContext(), server.getOrgId());
                if (loginHandler != null && pendingLoginAttempt != null)
                {
                    loginHandler.handleFailure(pendingLoginAttempt, server);
                }
                break;
            }
            case MaxAttemptsExceededCanResetPassword:
                // Special case. Allow them to still reset the password.
                openAccountManagement(AccountManagementWebViewActivity.InitialPage.ResetPasswordOnMaxPasswordAttemptsExceeded);
                // Returns before showLoginError, so no alert appears; the orientation lock is
                // released here instead.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                return;
            default:
                break;
        }

        showLoginError(loginResult);
    }

    /**
     * Routes the result of a login started with request code 56446. RESULT_OK ends the login and
     * opens the main screen. Result code 10000 keeps loginInProgress set and leaves the loading
     * dialog up. Any other code ends the login and goes to error handling.
     */
    private void onLoginResult(int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            dismissLoadingDialog();
            loginInProgress.set(false);
            onLoginSucceeded();
        }
        else if (resultCode == 10000)
        {
            // Keeping the flag set blocks a new login from starting while this result is
            // outstanding.
            loginInProgress.set(true);
        }
        else
        {
            dismissLoadingDialog();
            loginInProgress.set(false);
            handleSecondaryLoginResult(data);
        }
    }

    private void onLoginSucceeded()
    {
        // Set first, so loadServersIfNeeded and canProceed stop any further server loading while
        // the main screen opens.
        navigatingAway = true;

        // Hide the soft keyboard before leaving.
        if (getCurrentFocus() != null)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // openMainActivity clears the task and finishes this activity.
        openMainActivity();
    }

    private void notifySecondaryLoginFailed()
    {
        // Passes pendingLoginAttempt as stored, even when it is null. Does nothing when no handler
        // was set.
        WebServer server = servers.get(getSelectedIndex());
        if (loginHandler != null)
        {
            loginHandler.handleFailure(pendingLoginAttempt, server);
        }
    }

    /**
     * Reads a stored push deep link whose host is "tokenlogin" in any case, and copies its
     * username, authtoken and orgid query values into the deep-link fields. Parameter names are
     * matched ignoring case. The stored link is cleared only when all three values are present, so
     * an incomplete link stays stored.
     */
    private void parsePushDeepLink()
    {
        String deepLinkString = PushDeepLinkStore.getInstance().getUrl();

        if (StringUtils.isNullOrEmpty(deepLinkString)) return;

        Uri deepLinkUri = Uri.parse(deepLinkString);

        // null check in case parsing came up with something odd
        if (deepLinkUri == null) return;

        String deepLinkHost = deepLinkUri.getHost();

        if (StringHelper.isNullOrEmpty(deepLinkHost)) return;

        // only want to handle tokenlogin
        if (!StringHelper.equalsIgnoreCase(deepLinkHost, "tokenlogin")) return;
        String username = null;
        String authToken = null;
        String orgId = null;
        // Defaults to true, so a link without the parameter keeps the session.
        // Boolean.parseBoolean gives true only for "true" in any case, so any other value clears
        // the session.
        boolean federatedLogout = true;
        for (String paramName : deepLinkUri.getQueryParameterNames())
        {
            if (StringHelper.equalsIgnoreCase(paramName, "username"))
            {
                username = Uri.decode(deepLinkUri.getQueryParameter(paramName));
            }
            else if (StringHelper.equalsIgnoreCase(paramName, "authtoken"))
            {
                authToken = Uri.decode(deepLinkUri.getQueryParameter(paramName));
            }
            else if (StringHelper.equalsIgnoreCase(paramName, "orgid"))
            {
                orgId = Uri.decode(deepLinkUri.getQueryParameter(paramName));
            }
            else if (StringHelper.equalsIgnoreCase(paramName, "federatedlogout"))
            {
                federatedLogout = Boolean.parseBoolean(deepLinkUri.getQueryParameter(paramName));
            }
        }

        // if the federated logout query is not set to true, just clear the session
        if (!federatedLogout)
        {
            SessionCleaner.clearSession();
        }

        // if these are set, we can attempt a login
        if (!StringUtils.isNullOrEmpty(username) && !StringUtils.isNullOrEmpty(authToken) && !StringUtils.isNullOrEmpty(orgId))
        {
            deepLinkUsername = username;
            deepLinkAuthToken = authToken;
            deepLinkOrgId = orgId;

            // now lets clear the deep link!
            PushDeepLinkStore.getInstance().clear();
        }
    }

    /**
     * Reloads the '^'-joined saved ids from OrgStorage when forced or when none are cached, then
     * reports whether the string is non-empty. onStart and the picker result force a reload;
     * onResume and refreshServers use the cached value.
     */
    private boolean hasPreferredOrgs(boolean forceReload)
    {
        if (forceReload || StringUtils.isNullOrEmpty(preferredOrgs))
        {
            preferredOrgs = OrgStorage.getSavedOrgs(this);
        }

        return preferredOrgs.length() > 0;
    }

    private boolean isPageReady()
    {
        // True when the selected page is showing web content. onCreateOptionsMenu uses this to add
        // the home item.
        return pagerAdapter != null && pagerAdapter.isWebContentShown(getSelectedIndex());
    }

    /**
     * If the pending push notification's org is already in servers, shows it and returns true.
     * Otherwise it changes nothing and returns false, so callers can fall back to loadPushServer
     * or the current page.
     */
    private boolean selectPushOrg()
    {
        int orgIndex = indexOfServer(getPendingPushOrgId());
        if (orgIndex >= 0)
        {
            selectedOrgIndex = orgIndex;
            showServer(selectedOrgIndex);

            return true;
        }

        // not a saved org
        return false;
    }

    private void openAccountManagement(final AccountManagementWebViewActivity.InitialPage initialPage)
    {
        // createIntent may return null for the selected server, and then nothing opens.
        Intent accountManagementIntent = AccountManagementWebViewActivity.createIntent(this, servers.get(getSelectedIndex()), initialPage);
        if (accountManagementIntent != null)
        {
            startActivity(accountManagementIntent);
        }
    }

    private void openEula()
    {
        Intent eulaIntent = new Intent(this, EulaActivity.class);
        // Request code 3 is handled in onActivityResult. RESULT_OK records acceptance and opens
        // the organization picker; RESULT_CANCELED finishes this activity.
        startActivityForResult(eulaIntent, 3);
    }

    private void openMainActivity()
    {
        Intent intent = MyChartManager.getMainActivityIntentInternal(this);
        // NEW_TASK with CLEAR_TASK removes this activity and everything below it, so Back from the
        // main screen does not return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    /**
     * Fetches the server list online. If the pending push org id matches a server id exactly, that
     * server is appended, added to the saved orgs and shown as the last page. If no id matches,
     * the first page is shown. On a lookup error, the current page is shown.
     */
    private void loadPushServer()
    {
        // Check to see if there is a pending launch intent.
        if (StringHelper.isNullOrEmpty(PushNotificationManager.getInstance().getPendingOrgId()))
        {
            return;
        }

        // Go online to get servers, then show the one associated with the push notification.
        final String pendingOrgId = getPendingPushOrgId();
        ServerLookup.loadServers(this, new ServerLookup.ServerLookupListener()
        {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> servers)
            {
                // we found the push org - show its tab
                for (WebServer server : servers.getServers())
                {
                    if (server.getOrgId().equals(pendingOrgId))
                    {
                        // contains depends on WebServer's equality. When the server is already
                        // listed, the method returns without changing the page.
                        if (!LoginActivity.this.servers.contains(server))
                        {
                            LoginActivity.this.servers.add(server);
                            OrgStorage.addOrg(server.getOrgId());
                            // Re-reads the saved ids so the cached string includes the org just
                            // added.
                            preferredOrgs = OrgStorage.getSavedOrgs(LoginActivity.this);
                            selectedOrgIndex = LoginActivity.this.servers.size() - 1;
                            showServer(selectedOrgIndex);
                        }

                        return;
                    }
                }

                // Guards the access to index 0 while the list is still empty.
                if (LoginActivity.this.servers.size() > 0)
                {
                    selectedOrgIndex = 0;
                    showServer(selectedOrgIndex);
                }
            }

            @Override
            public void onServersError(ServerError error)
            {
                // The current page is still shown when the push org could not be loaded.
                showServer(getSelectedIndex());
            }
        });
    }

    @Override
    protected void loadServersIfNeeded()
    {
        // Check that this activity is still alive before loading.
        if (!this.isFinishing() && !navigatingAway)
        {
            // Skipped once the activity is finishing or a move to the main screen has begun, so
            // servers are not reloaded behind it.
            initServers();
        }
    }

    /**
     * Looks up servers online and rebuilds servers in the order of the given ids, after any
     * default or custom server. Example: ids [b, a] with results [a, c, b] give [b, a]; c is
     * dropped because it was not requested. It then refreshes the pages and tries a pending token
     * login, which may need these servers.
     */
    private void loadPreferredServers(final List<String> orgIds)
    {
        ServerLookup.loadServers(this, new ServerLookup.ServerLookupListener()
        {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> result)
            {
                // Cleared inside the callback, so the old pages stay until the lookup answers. On
                // error they are kept.
                servers.clear();

                int count = orgIds.size();
                // One slot per requested id. A requested id missing from the results leaves a null
                // slot, which the copy loop skips. If an id is listed twice, indexOf finds its
                // first slot, so the second slot stays null.
                WebServer[] orderedServers = new WebServer[count];
                for (WebServer server : result.getServers())
                {
                    int index = orgIds.indexOf(server.getOrgId());
                    if (index >= 0)
                    {
                        orderedServers[index] = server;
                    }
                }

                // The default or custom server comes first.
                if (MyChartManager.isEpicSubmittedApp())
                {
                    servers.add(WebServer.getDefaultServer(LoginActivity.this));
                }
                else if (!MyChartManager.isBrandedApp() && WebServer.getServerMode() == WebServer.ServerMode.CUSTOM_SERVER_WEBSERVER)
                {
                    // In the custom web-server mode of non-branded apps, a custom server with
                    // fixed labels leads the list.
                    servers.add(WebServer.createServer(LoginActivity.this, "Custom Server", "Username", "Password"));
                }

                for (WebServer server : orderedServers)
                {
                    if (server != null)
                    {
                        servers.add(server);
                    }
                }

                refreshServers();
                // Run here because a link that started the app may name an org that was not loaded
                // until now.
                startDeepLinkLogin();
            }

            @Override
            public void onServersError(ServerError error)
            {
                // Reports the error; servers keeps its earlier content.
                showServerError(error);
            }
        });
    }

    /**
     * Builds a new Intent for the LoginActivity.
     *
     * @param activity The activity to spawn from.
     * @return An intent to open this activity.
     */
    private static Intent buildIntent(Activity activity)
    {
        return new Intent(activity, LoginActivity.class);
    }

    /**
     * Creates a newIntent to open the LoginActivity.
     *
     * @param activity   The context to open from.
     * @param initialOrg The initial org to scroll to.
     * @param orgs       The servers to create pages for.
     * @return An intent to open the login activity with the specified organizations.
     */
    public static Intent newIntent(Activity activity, int initialOrg, ArrayList<WebServer> orgs)
    {
        Intent intent = buildIntent(activity);
        // The extras use the same keys that initServers, restoreFromIntent and
        // hasPreferredOrgExtras read.
        putServerExtras(intent, initialOrg, orgs);
        return intent;
    }

    /**
     * Only ever makes the button visible. Hiding it is left to callers such as onCreateOptionsMenu
     * and onResume.
     */
    private void updateSwitchOrgVisibility()
    {
        // Non-branded apps and Epic-submitted phonebook apps show the switch org button
        if (!MyChartManager.isBrandedApp() || (MyChartManager.isEpicSubmittedApp() && WebServer.getServerMode() == WebServer.ServerMode.CUSTOM_SERVER_PHONEBOOK))
        {
            switchOrgButton.setVisibility(View.VISIBLE);
        }
    }

    // Whether the intent carries a non-empty list of preferred organizations
    private boolean hasPreferredOrgExtras(Intent data)
    {
        if (data == null)
        {
            return false;
        }

        ArrayList<WebServer> orgs = data.getParcelableArrayListExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs");
        // A missing list and an empty list both count as no orgs, which makes the default branch
        // of onActivityResult finish the activity.
        return (orgs != null && orgs.size() > 0);
    }

    /**
     * Points MyChartManager at the server's URL.
     *
     * @param server The server that we will be logging in to.
     */
    private void applyServerUrl(WebServer server)
    {
        // Called before each login starts, so the login goes to the chosen org's URL.
        MyChartManager.setServerUrl(server.getUrl());
    }

    /**
     * Biometric login is offered only when all four hold: the server is not a custom one, the
     * feature flag is on, biometrics are enabled for the org, and they are not suppressed for it.
     * If any one fails, it is turned off.
     */
    private void updateBiometricState(WebServer server)
    {
        if (!server.isCustomServer() && FeatureFlags.isBiometricFeatureEnabled(this)
                && ServerPrefs.isBiometricEnabled(server.getOrgId())
                && !ServerPrefs.isBiometricSuppressed(server.getOrgId()))
        {
            biometricAvailable = true;
        }
        else
        {
            biometricAvailable = false;
        }
    }

    private void setupSwitchOrgButton()
    {
        // Tapping the button opens the organization picker, whose result comes back under request
        // code 2.
        switchOrgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openPreferredProviders();
            }
        });

        switchOrgButton.setTextColor(getContext().getResources().getColor(R.color.wp_Black));

        // Uniform auto-size text needs API 26 (O). On older devices the text keeps its set size.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            switchOrgButton.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }
    }

    private static void putServerExtras(Intent intent, int initialOrg, ArrayList<WebServer> orgs)
    {
        intent.putExtra("mychart.prelogin.LoginActivity.Extras_Selected_Org", initialOrg);
        intent.putExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs", orgs);
    }

    /**
     * Determines if the WebView content shows successful single sign-on using SAML or not.
     *
     * @param webView The WebView displaying SAML content
     */
    public static boolean isSamlLoggedIn(WebView webView)
    {
        if (webView == null
                || webView.getUrl() == null)
        {
            return false;
        }

        // The URL is lowercased before matching, so "SAMLLoggedIn" and "samlloggedin" both count.
        return webView.getUrl().toLowerCase().contains("samlloggedin");
    }

    /**
     * Checks if login pages can be loaded: the activity is not finishing, preferred orgs are saved,
     * no navigate away is pending, the EULA is accepted (unless self-submitted) and no login is in progress.
     *
     * @param reloadOrgs Whether to reload the saved preferred orgs
     * @return A boolean specifying if the page can be loaded
     */
    private boolean canProceed(boolean reloadOrgs)
    {
        // Abort if the LoginActivity is finished
        if (isFinishing())
        {
            return false;
        }

        // Abort if there are no preferred orgs
        if (!hasPreferredOrgs(reloadOrgs))
        {
            return false;
        }

        // Abort if there's a navigate away pending
        if (navigatingAway)
        {
            return false;
        }

        // Abort if this is not a self-submitted app and the user hasn't accepted the EULA
        if (!eulaAccepted && !MyChartManager.isSelfSubmittedApp())
        {
            return false;
        }

        // Proceed only if no login is in progress.
        return !loginInProgress.get();
    }

    /**
     * Hides the left arrow on the first page, the right arrow on the last page, and both while a
     * web view locks the pager. Example: with three servers, page 0 shows only the right arrow and
     * page 2 only the left; with one server both are hidden.
     */
    private void updateArrowVisibility(int selectedPage, boolean isWebViewLocked)
    {
        if (isWebViewLocked || selectedPage == 0)
        {
            AnimationUtil.fadeOut(this, leftArrow, -1);
        }
        else
        {
            AnimationUtil.fadeIn(this, leftArrow, -1);
        }

        if (isWebViewLocked || selectedPage >= servers.size() - 1)
        {
            AnimationUtil.fadeOut(this, rightArrow, -1);
        }
        else
        {
            AnimationUtil.fadeIn(this, rightArrow, -1);
        }
    }

    /**
     * Sets the status bar color at once. The toolbar and page colors are set directly on the first
     * call and animated over 300 ms on later calls. Does nothing when there are no servers;
     * otherwise the index must exist.
     */
    private void applyServerTheme(int selectedPage)
    {
        if (servers.isEmpty())
        {
            return;
        }

        WebServer server = servers.get(selectedPage);
        ServerTheme theme = new ServerTheme(this, server);
        int primaryColor = theme.getPrimaryColor();
        int secondaryColor = theme.getSecondaryColor();

        StatusBarUtil.setStatusBarColor(this, theme.getStatusBarColor());

        if (actionBar != null)
        {
            // A null titleBackground marks the first call. Both drawables are created together, so
            // pageBackground is also set from then on.
            if (titleBackground == null)
            {
                titleBackground = new ColorDrawable(primaryColor);
                pageBackground = new ColorDrawable(secondaryColor);

                actionBar.setBackgroundDrawable(titleBackground);
                frameParent.setBackground(pageBackground);
            }
            else
            {
                // Each animator is passed back to animateColor so the previous color change can be
                // reused or replaced.
                titleColorAnimator = AnimationUtil.animateColor(titleBackground, titleColorAnimator, primaryColor, 300L);
                titleColorAnimator.start();

                pageColorAnimator = AnimationUtil.animateColor(pageBackground, pageColorAnimator, secondaryColor, 300L);
                pageColorAnimator.start();
            }
        }

        // setTitle is overridden below so the switch button is relabeled as well.
        setTitle(server.getTitle());
    }

    /**
     * Rebuilds servers and the selected index from the organization picker's result intent, and
     * redraws the pages only when isLoginReady. A null intent changes nothing; a missing list
     * leaves servers empty.
     */
    private void restoreFromIntent(Intent intent)
    {
        if (intent != null)
        {
            ArrayList<WebServer> restoredOrgs = intent.getParcelableArrayListExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs");

            servers.clear();
            if (restoredOrgs != null)
            {
                servers.addAll(restoredOrgs);
            }

            // The list must be non-empty for index 0 to be replaced. The first entry is swapped
            // for the default server.
            if (MyChartManager.isEpicSubmittedApp() && WebServer.getServerMode() == WebServer.ServerMode.CUSTOM_SERVER_PHONEBOOK && servers.size() > 0)
            {
                // In phonebook mode, the first server is always the default one.
                servers.remove(0);
                servers.add(0, WebServer.getDefaultServer(this));
            }

            // A missing extra gives 0, and a negative value is raised to 0. A value that is too
            // large is left for getSelectedIndex to clamp.
            selectedOrgIndex = intent.getIntExtra("mychart.prelogin.LoginActivity.Extras_Selected_Org", 0);
            if (selectedOrgIndex < 0)
            {
                selectedOrgIndex = 0;
            }

            if (isLoginReady())
            {
                refreshServers();
                pagerAdapter.refresh();
            }

            // Cleared last, after any refresh has run.
            restartRequested = false;
        }
    }

    public void updateLoginPage(boolean useBiometrics)
    {
        // Tells the selected page whether to offer biometric login.
        pagerAdapter.update(getSelectedIndex(), useBiometrics);
    }

    /**
     * Clamps the stored index to the last server when it has gone past the end. Example: with 3
     * servers and a stored 5, it stores and returns 2. With no servers, the stored value is
     * returned unchanged.
     */
    public int getSelectedIndex()
    {
        if (servers.size() > 0 && selectedOrgIndex >= servers.size())
        {
            selectedOrgIndex = servers.size() - 1;
        }

        return selectedOrgIndex;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Not needed for this activity
    }

    @Override
    public void onPageSelected(int position)
    {
        // Skips the work when the pager reports the page that is already selected, such as after
        // setCurrentItem in showServer.
        if (position != selectedOrgIndex)
        {
            // Deselect the previous page.
            int previousIndex = getSelectedIndex();
            // Read before selectedOrgIndex changes, so this is the page being left.
            pagerAdapter.deselectPage(previousIndex);

            // Update indicators.
            ImageView oldIndicator = (ImageView) indicatorContainer.getChildAt(previousIndex);
            // Null when no dots were built, as with a single server.
            if (oldIndicator != null)
            {
                oldIndicator.setImageResource(R.drawable.wp_dot_indicator_empty);
            }

            selectedOrgIndex = position;
            int selectedIndex = getSelectedIndex();

            ImageView newIndicator = (ImageView) indicatorContainer.getChildAt(selectedIndex);
            if (newIndicator != null)
            {
                newIndicator.setImageResource(R.drawable.wp_dot_indicator_full);
            }

            // The org id is saved under the same key that showServer uses.
            WebServer webConfig = servers.get(selectedIndex);

            // Save the current org ID.
            PrefsUtil.putString("PrefOrgId", webConfig.getOrgId());

            pagerAdapter.selectPage(selectedIndex);
            pagerAdapter.bindPage(selectedIndex, webConfig);
            // The newly selected page is told the keyboard state that onGlobalLayout tracked.
            pagerAdapter.setKeyboardShown(keyboardShown, selectedIndex);

            //Show correct theme
            applyServerTheme(selectedIndex);

            if (webConfig.isAutoLogin(this))
            {
                pagerAdapter.refresh();
            }
        }
    }

    /**
     * Returns the text the user typed for this org, even if it is empty. Otherwise returns the
     * server's stored username and caches it. When none is stored, it calls clearStoredUsername on
     * the server and returns an empty string.
     */
    public String getSavedUsername(WebServer webConfig)
    {
        // check to see if user has put or deleted text in the username text box
        if (usernamesByServer.containsKey(webConfig.getOrgId()))
        {
            return usernamesByServer.get(webConfig.getOrgId());
        }

        if (webConfig.hasStoredUsername())
        {
            String storedUsername = webConfig.getStoredUsername();
            usernamesByServer.put(webConfig.getOrgId(), storedUsername);

            return storedUsername;
        }
        else
        {
            webConfig.clearStoredUsername();

            return "";
        }
    }

    /**
     * Validates and starts a password login. The username is trimmed and written back, and the
     * password field is emptied before validation, so an empty-field message still clears the
     * typed password. A second tap while a login is running is ignored by getAndSet.
     */
    public void onLoginClicked(final WebServer webConfig, TextView usernameField, TextView passwordField)
    {
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();

        applyServerUrl(webConfig);
        usernameField.setText(username);
        passwordField.setText("");

        if (StringHelper.isNullOrEmpty(username))
        {
            // The message names the org's own label for the missing field.
            showMessage(R.string.wp_login_emptyfield, 0, false, webConfig.getUsernameLabel(this));
            return;
        }
        else if (StringHelper.isNullOrEmpty(password))
        {
            showMessage(R.string.wp_login_emptyfield, 0, false, webConfig.getPasswordLabel(this));
            return;
        }

        if (loginInProgress.getAndSet(true))
        {
            //Some type of login already in progress. Don't start another.
            return;
        }

        this.passwordField = passwordField;
        // Stays locked until a result handler or an alert button sets full sensor again, so a
        // rotation cannot recreate the activity mid-login.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        showLoadingDialog(getString(R.string.wp_loadingdialog_login));

        // Request code 56446 brings the result back to onLoginResult.
        SecondaryLoginHelper.startLogin(this, username, password, webConfig, 56446);
    }

    /**
     * Starts a login from given credentials. startDeepLinkLogin passes the link's auth token as
     * the password, with isDeepLinkLogin true. The URL is applied before the in-progress check.
     */
    public void loginWithCredentials(WebServer webConfig, String username, String password, boolean isDeepLinkLogin)
    {
        applyServerUrl(webConfig);

        if (loginInProgress.getAndSet(true))
        {
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        showLoadingDialog(getString(R.string.wp_loadingdialog_login));

        SecondaryLoginHelper.startLoginWithOptions(this, username, password, webConfig, 56446, isDeepLinkLogin);
    }

    /**
     * Starts a passcode or biometric login with a token the caller obtained. An empty token shows
     * a method-specific error, wipes the org's saved credentials and reports the failure to the
     * handler, without touching loginInProgress.
     */
    public void onSecondaryLoginClicked(WebServer webConfig, String username, SecondaryLoginMethod method, String token, SecondaryLoginHandler loginHandler, SecondaryLoginHandler.LoginAttempt pendingLoginAttempt)
    {
        // Without a token, show an error, clear the saved credentials and report the failure.
        if (StringHelper.isNullOrEmpty(token))
        {
            ErrorAlert.show(this, method == SecondaryLoginMethod.PASSCODE ? getString(R.string.wp_login_alert_passcode_error) : getString(R.string.wp_login_alert_biometric_error));
            ServerPrefs.clearSavedPassword(getContext(), webConfig.getOrgId());
            ServerPrefs.clearSavedUsername(getContext(), webConfig.getOrgId());

            if (loginHandler != null)
            {
                loginHandler.handleFailure(pendingLoginAttempt, webConfig);
            }

            return;
        }

        applyServerUrl(webConfig);

        if (loginInProgress.getAndSet(true))
        {
            return;
        }
        // Stored only once this call owns the login slot, so a blocked call cannot replace the
        // handler of the running attempt.
        this.loginHandler = loginHandler;
        this.pendingLoginAttempt = pendingLoginAttempt;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        showLoadingDialog(getString(R.string.wp_loadingdialog_login));

        SecondaryLoginHelper.startSecondaryLogin(this, username, token, webConfig, method, 56446);
    }

    @Override
    protected boolean isLoginReady()
    {
        // A pending push auth token turns biometric availability on and reports not ready.
        // Otherwise readiness follows serversLoaded.
        if (!StringHelper.isNullOrEmpty(PushDeepLinkStore.getInstance().getAuthToken()))
        {
            setBiometricAvailable(true);
            return false;
        }

        return serversLoaded;
    }

    @Override
    protected boolean hasServersToShow()
    {
        // A requested restart hides the current list until initServers reloads it.
        return servers.size() > 0 && !restartRequested;
    }

    @Override
    public void clearPendingWebUrl()
    {
        pendingWebUrl = "";
    }

    @Override
    public void clearPendingWebUrlOnStop()
    {
        pendingWebUrl = "";
    }

    /**
     * The keys must match restoreState. The server list is stored as parcelables and the username
     * map as a Serializable.
     */
    @Override
    protected void saveState(Bundle outState)
    {
        outState.putBoolean("agts", navigatingAway);
        outState.putSerializable("LoginActivity.State_Username", usernamesByServer);
        outState.putParcelableArrayList("LoginActivity#serverList", servers);
        outState.putBoolean("LoginActivity#skipKeypad", skipKeypad);
    }

    /**
     * Entry point to the Preferred Providers Activity. Its result comes back to
     * LoginActivity via onActivityResult
     */
    public void openPreferredProviders()
    {
        // Only allow the launch if it's not a branded app or it's a phonebook app
        if (!MyChartManager.isBrandedApp() || WebServer.getServerMode() == WebServer.ServerMode.CUSTOM_SERVER_PHONEBOOK)
        {
            Intent preferredProviderIntent = new Intent(this, PreferredProvidersActivity.class);

            // Reset before the picker opens. restoreState sets it back to true, and the auto-login
            // branch in onCreate reads it.
            preferredOrgsRequested = false;
            startActivityForResult(preferredProviderIntent, 2);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Not needed for this activity
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Not needed for this activity
    }

    /**
     * Caches the typed text for the selected org, so getSavedUsername returns it, and tells the
     * page whether a username is filled. Throws if servers is empty.
     */
    @Override
    public void afterTextChanged(Editable editable)
    {
        String orgId = getCurrentOrgId();
        usernamesByServer.put(orgId, editable.toString());
        pagerAdapter.setUsernameFilled(getSelectedIndex(), !StringUtils.isNullOrEmpty(editable.toString()));
    }

    /**
     * For submitted-app builds, the locale is applied to the base context: by wrapping it from API
     * 24 (N), or by updating it in place on older versions. Other builds apply the locale in
     * onStart and after a failed login.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        if (MyChartManager.isEpicSubmittedApp())
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            {
                super.attachBaseContext(LocaleUtil.createLocaleContext(newBase));
            }
            else
            {
                LocaleUtil.updateLocale(newBase);
                super.attachBaseContext(newBase);
            }
        }
        else
        {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void applyTheme(IPETheme theme)
    {
        super.applyTheme(theme);

        if (this.actionBar == null)
        {
            return;
        }

        // Replaces the action bar content with a custom layout, then finds the title, icon and
        // switch button inside it. onResume uses titleView and switchOrgButton without a null
        // check.
        actionBar.setCustomView(R.layout.wp_login_action_bar);

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        if (parent != null)
        {
            // Zero padding and insets let the custom view span the whole toolbar.
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);
        }

        titleView = actionBar.getCustomView().findViewById(R.id.wp_actionbar_title);
        actionbarIcon = actionBar.getCustomView().findViewById(R.id.wp_actionbar_icon);

        switchOrgButton = actionBar.getCustomView().findViewById(R.id.wp_switchorganization_button);
        setupSwitchOrgButton();

        // Non-branded apps and Epic-submitted phonebook apps show the switch org button instead of the title
        if (!MyChartManager.isBrandedApp() || (MyChartManager.isEpicSubmittedApp() && WebServer.getServerMode() == WebServer.ServerMode.CUSTOM_SERVER_PHONEBOOK))
        {
            switchOrgButton.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindViews()
    {
        loginPager = findViewById(R.id.Login_Pager);
        loginPager.initialize();
        loginPager.addOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current page alive.
        loginPager.setOffscreenPageLimit(2);

        indicatorContainer = findViewById(R.id.Login_IndicatorContainer);
        switchOrgOnboarding = findViewById(R.id.Switch_Organizations_Onboarding);

        rightArrow = findViewById(R.id.Login_RightArrow);
        leftArrow = findViewById(R.id.Login_LeftArrow);
        // The adapter keeps the servers list itself, so later changes to servers appear after a
        // refresh.
        pagerAdapter = new LoginPagerAdapter(this, servers);

        frameParent = findViewById(R.id.Login_FrameParent);
        // Each layout pass calls onGlobalLayout, which is where the soft keyboard is detected.
        frameParent.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * When not accessible, the pager and all of its pages are hidden from accessibility services.
     */
    public void setPagerAccessible(boolean isAccessible)
    {
        pagerAdapter.setAccessible(getSelectedIndex(), isAccessible);
        if (isAccessible)
        {
            loginPager.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        else
        {
            loginPager.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    @Override
    protected void restoreState(Bundle state)
    {
        // The keys match saveState.
        navigatingAway = state.getBoolean("agts");

        // The cast is unchecked because the Bundle returns a plain Serializable; saveState wrote a
        // HashMap of strings.
        @SuppressWarnings("unchecked")
        Map<String, String> savedUsernames = (Map<String, String>) state.getSerializable("LoginActivity.State_Username");
        if (savedUsernames != null)
        {
            usernamesByServer.putAll(savedUsernames);
        }

        ArrayList<WebServer> orgs = state.getParcelableArrayList("LoginActivity#serverList");
        if (orgs != null)
        {
            servers.clear();
            servers.addAll(orgs);
            // The restored list is also passed to the adapter's static restoreOrganizations.
            LoginPagerAdapter.restoreOrganizations(this, servers);
        }

        skipKeypad = state.getBoolean("LoginActivity#skipKeypad");
        // Marks the org list as already requested, which the auto-login branch in onCreate checks.
        preferredOrgsRequested = true;
    }

    private boolean optionsMenuEnabled = true;
    /**
     * Compared in onResume against the current server mode, to detect a switch into or out of
     * phonebook mode.
     */
    private boolean phonebookMode = false;

    /**
     * Read by onPrepareOptionsMenu to show or hide the preferences and home items.
     */
    public void setMenuEnabled(boolean enabled)
    {
        optionsMenuEnabled = enabled;
    }

    /**
     * This method sets the pending web url
     *
     * @param pendingUrl The pending web url
     */
    public void setPendingWebUrl(String pendingUrl)
    {
        pendingWebUrl = pendingUrl;
    }

    /**
     * Opens the pending web url. Sets the pending web url to empty after opening the URL.
     */
    @Override
    public void openPendingWebUrl()
    {
        WebUtil.openUrl(this, pendingWebUrl);
        // Cleared after opening, so the same URL is not opened twice.
        pendingWebUrl = "";
    }

    protected void setSkipKeypad(boolean skip)
    {
        skipKeypad = skip;
    }

    protected void setBiometricAvailable(final boolean biometricAvailable)
    {
        this.biometricAvailable = biometricAvailable;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handled request codes are 2 for the organization picker, 3 for the EULA, 4, 56446 for
        // logins and the deep-link card code. Any other code finishes the activity unless its
        // result carries a non-empty org list.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 2:
                // Returning from the preferred organizations picker.
                if (!hasPreferredOrgs(true))
                {
                    // Leaving the picker with no saved orgs leaves nothing to log in to, so the
                    // activity closes.
                    finish();
                    return;
                }

                // On success or cancel, return to the updated list.
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
                {
                    // data may be null on cancel, and restoreFromIntent then changes nothing.
                    restoreFromIntent(data);
                }
                break;
            case 3:
                if (resultCode == RESULT_OK)
                {
                    // EULA accepted, go to orgs.
                    eulaAccepted = true;
                    openPreferredProviders();
                }
                else if (resultCode == RESULT_CANCELED)
                {
                    finish();
                    return;
                }
                break;
            case 4:
                // Only branded apps restart the login for request code 4; other apps ignore it.
                if (MyChartManager.isBrandedApp())
                {
                    restartLogin();
                }
                break;
            case 56446:
                onLoginResult(resultCode, data);
                break;
            case PreloginDeeplinkManager.REQUEST_CODE_CARD_RESULT:
                // The selected page's card is passed, so the result goes to that page.
                PreloginDeeplinkManager.handleResult(pagerAdapter.getCard(getSelectedIndex()), data);
                break;
            default:
                if (!hasPreferredOrgExtras(data))
                {
                    finish();
                    return;
                }
                break;
        }
    }

    /**
     * This method is a click listener for the arrow buttons. It moves the current page in the
     * ViewPager in the arrow's corresponding direction.
     *
     * @param view The clicked-upon arrow
     */
    public void onArrowClicked(View view)
    {
        final int viewId = view.getId();
        if (viewId == R.id.Login_LeftArrow)
        {
            // arrowScroll moves to the neighboring page on that side.
            loginPager.arrowScroll(View.FOCUS_LEFT);
        }
        else if (viewId == R.id.Login_RightArrow)
        {
            loginPager.arrowScroll(View.FOCUS_RIGHT);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Returns true if the current login page handled the back navigation
        boolean pagerHandledBack = handleBackNavigation();

        // The default Back runs only when the selected page cannot go back itself.
        if (!pagerHandledBack)
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Lets the selected page adjust to the new configuration.
        pagerAdapter.onConfigurationChanged(getSelectedIndex());
    }

    /**
     * Decides where to go first: the EULA if it is needed and not accepted, otherwise the picker
     * if no orgs are saved, otherwise the main screen when auto-login is possible and there is no
     * active session. On first run the picker is also opened before these checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login);

        // Starts with a black status bar; applyServerTheme later sets the org's color.
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.wp_Black));

        // Static, so a value left by an earlier instance is cleared.
        restartRequested = false;
        // Recorded so onResume can notice when the server mode changes while the screen is in the
        // background.
        phonebookMode = WebServer.getServerMode() == WebServer.ServerMode.CUSTOM_SERVER_PHONEBOOK;

        // On first run, go to Preferred Organizations now.
        if (PrefsUtil.getBoolean(AmountFormatter.getFirstRunKey(), false))
        {
            // The flag is cleared before the picker opens, so this happens on first run only.
            PrefsUtil.putBoolean(AmountFormatter.getFirstRunKey(), false);
            openPreferredProviders();
        }

        if (isFinishing())
        {
            return;
        }

        eulaAccepted = PrefsUtil.getBoolean("Preference_EULAAccepted_01", false);

        if (!eulaAccepted && !MyChartManager.isSelfSubmittedApp())
        {
            // Open EULA for confirmation.
            openEula();
        }
        else if (!hasPreferredOrgs(false))
        {
            // Open the organization picker to get some organizations.
            openPreferredProviders();
        }
        // If auto-login is possible and there's no session, skip to the main activity.
        else if (AmountFormatter.canAutoLogin() && !hasActiveSession() && (!preferredOrgsRequested || navigatingAway))
        {
            // The move is marked first, so server loading stops before openMainActivity finishes
            // this activity.
            navigatingAway = true;
            openMainActivity();
        }
        else
        {
            // In any other case the screen stays, with server loading allowed.
            navigatingAway = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // The home item is added at most once, and only while web content is shown; the switch
        // button is hidden while it is there.
        if (menu.findItem(R.id.wp_webview_home) == null && isPageReady())
        {
            inflater.inflate(R.menu.wp_web_view_home, menu);

            switchOrgButton.setVisibility(View.GONE);
        }
        else
        {
            // Keep the switch organization button hidden while the onboarding is displayed.
            if (switchOrgOnboarding != null && switchOrgOnboarding.getVisibility() != View.VISIBLE)
            {
                updateSwitchOrgVisibility();
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Figures out if the keyboard is shown. If the keyboard is shown, the view is notified.
     */
    @Override
    public void onGlobalLayout()
    {
        //There's no point to check for the keyboard state if there's no servers
        if (servers.size() > 0)
        {
            // This is the root view's height minus this frame's height. Example: a root of 2000
            // and a frame of 1400 give 600, which is over 100, so the keyboard counts as shown.
            // The adapter is told only when the flag changes.
            int heightDiff = frameParent.getRootView().getHeight() - frameParent.getHeight();

            // A height difference over 100 pixels is taken as a shown soft keyboard.
            if (heightDiff > 100 && !keyboardShown)
            {
                keyboardShown = true;
                pagerAdapter.setKeyboardShown(true, getSelectedIndex());
            }
            else if (heightDiff <= 100 && keyboardShown)
            {
                keyboardShown = false;
                pagerAdapter.setKeyboardShown(false, getSelectedIndex());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.wp_webview_home)
        {
            // Return to the main page.
            pagerAdapter.resetPage(getSelectedIndex());
            // Returning to the main page brings the switch button back.
            updateSwitchOrgVisibility();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each item is null-checked because the menu may not contain it.
        if (menu.findItem(R.id.Menu_Preferences) != null)
        {
            menu.findItem(R.id.Menu_Preferences).setVisible(optionsMenuEnabled);
        }

        if (menu.findItem(R.id.wp_webview_home) != null)
        {
            menu.findItem(R.id.wp_webview_home).setVisible(optionsMenuEnabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        // Tracking is recorded only when the login pages can be loaded.
        if (canProceed(/* reloadOrgs */ false))
        {
            ActivityTracker.trackResume();
        }

        // Adapt to a switch to or from Phonebook mode
        if (MyChartManager.isEpicSubmittedApp()) {
            // Entering phonebook mode shows the switch button instead of the title and puts the
            // default server on page 0.
            if (WebServer.getServerMode() == WebServer.ServerMode.CUSTOM_SERVER_PHONEBOOK && !phonebookMode)
            {
                phonebookMode = true;
                switchOrgButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);

                if (servers.size() > 0) {
                    // Replace the first tab with the default server
                    servers.remove(0);
                    servers.add(0, WebServer.getDefaultServer(this));
                    refreshServers();
                }
            } else if (WebServer.getServerMode() != WebServer.ServerMode.CUSTOM_SERVER_PHONEBOOK && phonebookMode)
            {
                // Leaving phonebook mode drops every org except the default server and saves that
                // single-entry list.
                phonebookMode = false;
                switchOrgButton.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                // Clear all pages, restore default page, update storage
                servers.clear();
                servers.add(WebServer.getDefaultServer(this));
                OrgStorage.saveServers(servers);
                refreshServers();
            }
        }

        // Show the org of a pending push notification, loading it if it isn't saved.
        if (!StringHelper.isNullOrEmpty(PushNotificationManager.getInstance().getPendingOrgId()) && !selectPushOrg())
        {
            // The push org is loaded online only when selectPushOrg could not find it in servers.
            loadPushServer();
        }

        super.onResume();

        // Re-bind the current page.
        if (loginPager != null && pagerAdapter != null && pagerAdapter.getCount() > 0)
        {
            // Setting the current item again, after super.onResume, re-binds the visible page.
            loginPager.setCurrentItem(loginPager.getCurrentItem(), false);
        }

        // Parsed on every resume, so a link that arrived while the screen was in the background is
        // picked up.
        parsePushDeepLink();
        // Every resume that does not start a token login clears the session.
        if (!startDeepLinkLogin())
        {
            // The session is kept only when a token login has just started.
            SessionCleaner.clearSession();
        }
    }

    /**
     * Starts the token login of a link: on resume, or once the saved servers have loaded for a link that started the
     * app.
     */
    private boolean startDeepLinkLogin()
    {
        // A token login runs only when all three deep-link values are set and the org matches a
        // loaded server. The values are cleared straight after so the next resume does not log in
        // again.
        if (!StringUtils.isNullOrEmpty(deepLinkUsername)
                && !StringUtils.isNullOrEmpty(deepLinkAuthToken)
                && !StringUtils.isNullOrEmpty(deepLinkOrgId)
                && findServerById(deepLinkOrgId) != null)
        {
            // Looks the server up again with the same prefix rule, so it returns the server the
            // check above found.
            loginWithCredentials(findServerById(deepLinkOrgId), deepLinkUsername, deepLinkAuthToken, true);

            // Cleared after starting, so a later resume or refreshServers does not start the same
            // token login again.
            deepLinkOrgId = null;
            deepLinkUsername = null;
            deepLinkAuthToken = null;
            return true;
        }
        return false;
    }

    @Override
    protected void onStart()
    {
        // Saved orgs are reloaded from storage here. Startup, lifecycle and launch tracking run
        // only when loading can proceed.
        if (canProceed(/* reloadOrgs */ true))
        {
            if (!MyChartManager.isEpicSubmittedApp()) {
                LocaleUtil.applyLocale(getResources());
            }

            AppStartup.initialize();
            AppLifecycle.onAppStarted();
            AppLaunchTracker.trackLaunch(this);
        }

        super.onStart();
    }

    protected boolean shouldSkipKeypad()
    {
        return skipKeypad;
    }

    protected boolean isBiometricAvailable()
    {
        return biometricAvailable;
    }

    /**
     * With one server, the arrows are left as they are.
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
        // The arrows only matter when there is more than one page.
        if (servers.size() > 1)
        {
            switch (state)
            {
                // While dragging or settling, hide the arrows.
                case ViewPager.SCROLL_STATE_DRAGGING:
                case ViewPager.SCROLL_STATE_SETTLING:
                    // INVISIBLE keeps the arrows' space, so the layout does not shift during the
                    // swipe.
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                    break;
                // When idle, show the arrows based on the current page.
                case ViewPager.SCROLL_STATE_IDLE:
                    updateArrowVisibility(getSelectedIndex(), false);
                    break;
            }
        }
    }

    @Override
    @Deprecated
    public Context getContext()
    {
        // Returns the context from LoginContextProvider, not this activity.
        return LoginContextProvider.get(this);
    }

    @Override
    public Fragment getFragment()
    {
        return null;
    }

    @Override
    public FragmentActivity getFragmentActivity()
    {
        return this;
    }

    @Override
    protected boolean isSameState(Object state)
    {
        // Returns false for any state.
        return false;
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected int getScreenType()
    {
        return 4;
    }

    @Override
    public boolean isLoginScreen()
    {
        return true;
    }

    public void showSwitchOrgOnboarding()
    {
        // Switches the selected page away from biometrics before the onboarding overlay is shown
        // over the switch button.
        updateLoginPage(false);
        SwitchOrganizationOnboardingView.show(getContext(), this, switchOrgButton, actionBar);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // The switch button keeps its fixed label instead of the org title, and its tooltip
        // carries the same text.
        super.setTitle(title);
        if (switchOrgButton != null)
        {
            switchOrgButton.setText(R.string.wp_switch_organizations_button);
            TooltipCompat.setTooltipText(switchOrgButton, getString(R.string.wp_switch_organizations_button));
        }
    }

    /**
     * This method allows the current login page to handle back navigation if it needs to.
     *
     * @return True if the login page handled back navigation, false otherwise
     */
    public boolean handleBackNavigation()
    {
        // Returns whether the selected page could go back; onBackPressed uses this to skip the
        // default Back.
        return pagerAdapter.canGoBack(getSelectedIndex());
    }

    /**
     * Chooses and shows a page once login can proceed. The first choice is a token-link org
     * present in servers. Next, when the push deep-link store has no org, comes the pending push
     * notification's org. Otherwise the store's own org is used. serversLoaded is set only on the
     * non-empty path.
     */
    @Override
    protected void refreshServers()
    {
        if (canProceed(/* reloadOrgs */ false))
        {
            // In case there are no organizations to show, send them to preferred organizations.
            if (servers.size() == 0)
            {
                // With no servers, the picker opens and the saved current org is cleared.
                openPreferredProviders();

                // No organizations to show.
                PrefsUtil.putString("PrefOrgId", "");
            }
            else
            {
                // Parsed here too, so deepLinkOrgId is set before an org is chosen.
                parsePushDeepLink();

                // If a token login link named an org, select that org
                if (!StringUtils.isNullOrEmpty(deepLinkOrgId) && indexOfServer(deepLinkOrgId) >= 0)
                {
                    selectedOrgIndex = indexOfServer(deepLinkOrgId);
                    showServer(selectedOrgIndex);
                }
                else if (StringHelper.isNullOrEmpty(PushDeepLinkStore.getInstance().getOrgId()))
                {
                    // Select the org of a pending push if it is saved, otherwise show the selected org
                    if (StringHelper.isNullOrEmpty(PushNotificationManager.getInstance().getPendingOrgId()) || !selectPushOrg())
                    {
                        showServer(getSelectedIndex());
                    }
                }
                // the pending push deep link store has an org id
                else
                {
                    // Uses the prefix match, so a store id "abc" also selects "abc-2".
                    int index = indexOfServer(PushDeepLinkStore.getInstance().getOrgId());

                    // make sure its in the list
                    if (index >= 0)
                    {
                        selectedOrgIndex = index;
                        showServer(selectedOrgIndex);
                    }
                    else
                    {
                        // otherwise load it from the servers
                        loadPushServer();
                    }
                }

                // Set whichever page was chosen, even while loadPushServer is still waiting for
                // its answer.
                this.serversLoaded = true;
            }
        }
    }

    /**
     * If there is more than one server and a web view is loaded, we don't want to be able to drag to another page.
     * This lock prevents the swipe from occurring by locking the ViewPager.
     *
     * @param webView  The web view to check for visibility of
     * @param webLoaded A webLoaded boolean representing the state of the webView
     */
    public void updateWebViewLock(WebView webView, boolean webLoaded)
    {
        //If LoginActivity is visible:
        if (webView.getGlobalVisibleRect(new Rect()))
        {
            // Locking stops swipes while web content is shown, and the arrows and dots hide with
            // it. Nothing here changes when the web view is not on screen.
            loginPager.setLocked(webLoaded);
            updateArrowVisibility(getSelectedIndex(), webLoaded);
            if (!webLoaded)
            {
                AnimationUtil.fadeIn(this, indicatorContainer, -1);
            }
            else
            {
                AnimationUtil.fadeOut(this, indicatorContainer, -1);
            }
        }
        // restartLogin runs on every call, whether or not the web view is visible.
        restartLogin();
    }

    /**
     * Maps each secondary login kind to a fixed integer that toSecondaryLoginMethod converts back.
     */
    public enum SecondaryLoginMethod
    {
        UNKNOWN(0),
        PASSCODE(1),
        BIOMETRIC(2);

        private int value;

        SecondaryLoginMethod(int value)
        {
            this.value = value;
        }

        int getIntValue()
        {
            return value;
        }

        /**
         * Linear search over the values. An unmatched number gives UNKNOWN rather than an error;
         * for example 2 gives BIOMETRIC and 7 gives UNKNOWN.
         */
        public static SecondaryLoginMethod toSecondaryLoginMethod(int value)
        {
            for (SecondaryLoginMethod method : SecondaryLoginMethod.values())
            {
                if (method.getIntValue() == value)
                {
                    return method;
                }
            }
            return UNKNOWN;
        }
    }
}
