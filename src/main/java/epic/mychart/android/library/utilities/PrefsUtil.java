/*
 * Static access to one private SharedPreferences file named PortalPrefs, so every caller reads and
 * writes the same values. init stores the application context once, and each get and put looks the
 * file up again through prefs(). The put methods use apply, so the new value can be read at once
 * while the disk write finishes in the background.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. The application hands its context over once at start-up.
 */
public class PrefsUtil
{
    private static Context appContext;

    public static void init(Context context)
    {
        // The application context is kept rather than the caller's, so the static field holds no
        // activity. init must run before any get or put, or prefs() has no context to use.
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs()
    {
        return appContext.getSharedPreferences("PortalPrefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue)
    {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value)
    {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue)
    {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value)
    {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue)
    {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value)
    {
        prefs().edit().putInt(key, value).apply();
    }
}
