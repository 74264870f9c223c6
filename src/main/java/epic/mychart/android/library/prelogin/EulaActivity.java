package epic.mychart.android.library.prelogin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.PrefsUtil;

/**
 * The end-user licence agreement. Accepting it is remembered and answers RESULT_OK; declining it (or going back)
 * answers RESULT_CANCELED.
 */
public class EulaActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_eula);
        setTitle(R.string.wp_eula_title);

        findViewById(R.id.Eula_Accept).setOnClickListener(view ->
        {
            // LoginActivity reads this key to skip the agreement from now on.
            PrefsUtil.putBoolean("Preference_EULAAccepted_01", true);
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.Eula_Decline).setOnClickListener(view ->
        {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
