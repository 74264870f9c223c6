package epic.mychart.android.library.customactivities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.ErrorAlert;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.utilities.ActivityTracker;

/**
 * Base of the screens shown before login. Its subclass sets its content in onCreate; the views are then bound and
 * themed; saved state is restored before all that. The servers are loaded on start while there are none, and shown on
 * resume while the login isn't ready.
 */
public abstract class PreLoginMyChartActivity extends AppCompatActivity
{
    protected ActionBar actionBar;
    protected TextView titleView;
    protected ImageView actionbarIcon;

    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Saved state is restored first: the fragments that super.onCreate restores may need it.
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        bindViews();
        applyTheme(ContextProvider.getCurrentTheme());
    }

    /**
     * With none to show yet, the servers are asked for on start: before the screen's own look-ups on resume (a
     * notification's organization), so the phonebook answers them in that order.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (!hasServersToShow())
        {
            loadServersIfNeeded();
        }
    }

    /**
     * Servers that are listed but not ready (restored, picked, or held back by a link) are shown on resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (!isLoginReady() && hasServersToShow())
        {
            loadServersIfNeeded();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        clearPendingWebUrlOnStop();
    }

    /**
     * Prepares the action bar for the screen's own title view.
     */
    protected void applyTheme(IPETheme theme)
    {
        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Puts the screen back for a new login attempt.
     */
    protected void restartLogin()
    {
        dismissLoadingDialog();
        invalidateOptionsMenu();
    }

    protected void showLoadingDialog(String message)
    {
        dismissLoadingDialog();
        loadingDialog = ProgressDialog.show(this, null, message, true, false);
    }

    protected void dismissLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows a message formatted with the given arguments, under a title when one is given, and closes the screen
     * after it when asked to.
     */
    protected void showMessage(int messageId, int titleId, boolean finishAfter, Object... formatArgs)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(getString(messageId, formatArgs))
                .setPositiveButton(R.string.wp_generic_ok, (dialog, which) ->
                {
                    if (finishAfter)
                    {
                        finish();
                    }
                });
        if (titleId != 0)
        {
            builder.setTitle(titleId);
        }
        builder.show();
    }

    protected void showServerError(ServerError error)
    {
        ErrorAlert.show(this, error.getMessage());
    }

    protected boolean hasActiveSession()
    {
        return ActivityTracker.getSessionToken() != null;
    }

    public boolean isLoginScreen()
    {
        return false;
    }

    protected abstract void bindViews();

    protected abstract void loadServersIfNeeded();

    protected abstract boolean isLoginReady();

    protected abstract boolean hasServersToShow();

    protected abstract void refreshServers();

    protected abstract void saveState(Bundle outState);

    protected abstract void restoreState(Bundle state);

    protected abstract boolean isSameState(Object state);

    protected abstract Object getRetainedState();

    protected abstract int getScreenType();

    public abstract void clearPendingWebUrl();

    public abstract void clearPendingWebUrlOnStop();

    public abstract void openPendingWebUrl();
}
