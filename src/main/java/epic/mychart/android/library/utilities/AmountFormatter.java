package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AmountFormatter
{
    /**
     * Formats a money amount with a currency sign, grouping and always two decimals, e.g. "$1,234.50".
     */
    public static String format(BigDecimal amount)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        return format.format(amount == null ? BigDecimal.ZERO : amount.setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Splits a list saved as one string. An empty string is an empty list.
     */
    public static List<String> split(String value, char separator)
    {
        List<String> parts = new ArrayList<>();
        if (value != null && !value.isEmpty())
        {
            parts.addAll(Arrays.asList(value.split(java.util.regex.Pattern.quote(String.valueOf(separator)))));
        }
        return parts;
    }

    public static String getFirstRunKey()
    {
        return "Preference_FirstRun";
    }

    /**
     * This app keeps no credentials to sign in on its own: every launch logs in.
     */
    public static boolean canAutoLogin()
    {
        return false;
    }

    public static void openAppStore(Context context)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
