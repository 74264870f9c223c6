package epic.mychart.android.library.customactivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.ErrorAlert;
import epic.mychart.android.library.customobjects.ServerError;

/**
 * Base of the screens that load their data and then fill their views from it. onCreate runs the hooks in this
 * order: onCreateActivity, the content view of getLayoutResourceId, setupViews, restoreInstanceState (only with
 * saved state), then loadData unless the data is loaded already. A page-start object, when a screen has one,
 * may take the place of loadData.
 */
public abstract class TitledMyChartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateActivity(savedInstanceState);
        setContentView(getLayoutResourceId());
        setupViews();
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
        Object pageStartObject = getPageStartObject();
        if (pageStartObject == null || !loadFromPageStartObject(pageStartObject)) {
            if (!isDataLoaded()) {
                loadData();
            } else if (!isViewPopulated()) {
                populateView();
            }
        }
    }

    /**
     * Reads the starting intent, before the content view exists.
     */
    protected void onCreateActivity(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultReceived(requestCode, resultCode, data);
    }

    /**
     * Shows the server's error in a dialog; with hideLoading the loading view (wp_loading_dialog) is taken away too.
     */
    protected void showServerError(ServerError error, boolean hideLoading) {
        View loadingView = findViewById(R.id.Loading_Container);
        if (hideLoading && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        ErrorAlert.show(this, error.getMessage());
    }

    protected void showErrorMessage(int messageId) {
        ErrorAlert.show(this, getString(messageId));
    }

    protected abstract int getLayoutResourceId();

    protected abstract void setupViews();

    protected abstract void saveInstanceState(Bundle out);

    protected abstract void restoreInstanceState(Bundle savedInstanceState);

    protected abstract Object getPageStartObject();

    protected abstract boolean loadFromPageStartObject(Object pageStartObject);

    protected abstract boolean isDataLoaded();

    protected abstract boolean isViewPopulated();

    protected abstract void loadData();

    protected abstract void populateView();

    protected abstract void onActivityResultReceived(int requestCode, int resultCode, Intent data);
}
