package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.PrefsUtil;

/**
 * A one-time hint on the login screen pointing at the switch organizations button in the action bar.
 */
public class SwitchOrganizationOnboardingView
{
    private static final String PREF_SHOWN = "Preference_SwitchOrgOnboardingShown";

    /**
     * Shows the hint of the login screen's layout unless it was dismissed before. The switch organizations button
     * stays hidden while the hint shows; dismissing the hint remembers it and lets the login screen show the button
     * again.
     */
    public static void show(Context context, final LoginActivity activity, Button switchOrgButton, ActionBar actionBar)
    {
        if (PrefsUtil.getBoolean(PREF_SHOWN, false))
        {
            return;
        }

        final View onboarding = activity.findViewById(R.id.Switch_Organizations_Onboarding);
        TextView message = onboarding.findViewById(R.id.Switch_Organizations_Onboarding_Text);
        message.setText(context.getString(R.string.wp_switch_org_onboarding_message, switchOrgButton.getText()));
        onboarding.findViewById(R.id.Switch_Organizations_Onboarding_Button).setOnClickListener(view ->
        {
            PrefsUtil.putBoolean(PREF_SHOWN, true);
            onboarding.setVisibility(View.GONE);
            // The options menu decides whether the button shows again.
            activity.invalidateOptionsMenu();
        });

        switchOrgButton.setVisibility(View.GONE);
        onboarding.setVisibility(View.VISIBLE);
    }
}
