/*
 * Applies the JVM default locale to the app's resources. It either changes the given Resources in
 * place or builds a new Context from a copied configuration.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app's resources in the device's language.
 */
public class LocaleUtil
{
    public static void applyLocale(Resources resources)
    {
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.getDefault());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static Context createLocaleContext(Context base)
    {
        // The configuration is copied so the base context's own configuration stays unchanged.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return base.createConfigurationContext(configuration);
    }

    public static void updateLocale(Context base)
    {
        applyLocale(base.getResources());
    }
}
