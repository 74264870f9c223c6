/*
 * Null-tolerant string checks: null counts as empty, and two nulls count as equal ignoring case.
 */
package epic.mychart.android.library.utilities;

public class StringHelper
{
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    public static boolean equalsIgnoreCase(String first, String second)
    {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }
}
