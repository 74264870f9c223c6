package epic.mychart.android.library.general;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ActivityTracker;

/**
 * The screen after login: who is signed in, to which organization.
 */
public class MainActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(18);
        text.setText(getString(R.string.wp_main_signed_in, ActivityTracker.getCurrentUser().getName(), ActivityTracker.getOrgName()));
        setContentView(text);
        // A new account's sign-up may ask for a page once it has logged in.
        WebUtil.openUrl(this, ((PortalApplication) getApplication()).takePostSignupDeepLink());
    }
}
