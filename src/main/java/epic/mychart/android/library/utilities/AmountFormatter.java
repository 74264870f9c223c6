package epic.mychart.android.library.utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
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
}
