package epic.mychart.android.library.general;

import android.content.Context;

import epic.mychart.android.library.R;

public class AppStartup
{
    /**
     * Screens whose title the app sets.
     */
    public enum TitleType
    {
        RX_REFILL_BILLING_PAYMENT_TITLE
    }

    public static void initialize()
    {
        // The app has nothing to prepare before the login pages show.
    }

    public static CharSequence getTitle(Context context, TitleType type)
    {
        // RX_REFILL_BILLING_PAYMENT_TITLE is the one type there is.
        return context.getString(R.string.wp_billing_rxrefillpaymenttitle);
    }
}
