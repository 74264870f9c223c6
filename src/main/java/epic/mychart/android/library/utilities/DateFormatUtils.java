package epic.mychart.android.library.utilities;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats dates for display in the device's locale.
 */
public class DateFormatUtils {

    public enum DateFormatType {
        DATETIME
    }

    /**
     * Formats date as seen in timeZone (e.g. the time zone of the place of a visit).
     */
    public static String format(Context context, Date date, DateFormatType type, TimeZone timeZone) {
        // DATETIME, the one type there is, shows the date and the time of day.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
