/*
 * Supplies an organization's colours to the login screens. Each getter reads a colour string from
 * the phonebook entry's "colors" object and, when that is missing or empty, falls back through a
 * chain ending at LoginTheme's own branded colour.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.authentication.login.models.LoginTheme;
import com.brivitra.patientengagement.core.session.IPETheme;

import org.json.JSONObject;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * The colours an organization's phonebook entry gives; the ones it leaves out are the login screens' own.
 */
public class ServerTheme extends LoginTheme implements IPETheme
{
    private final Context context;
    private final JSONObject colors;

    public ServerTheme(Context context, WebServer server)
    {
        this.context = context;
        JSONObject serverColors = server.getEntry().optJSONObject("colors");
        // An entry with no "colors" object gets an empty one, so every lookup falls back.
        colors = serverColors == null ? new JSONObject() : serverColors;
    }

    private int color(String name, int fallback)
    {
        // optString gives "" for an absent name, which picks the fallback; a value
        // Color.parseColor can't read throws IllegalArgumentException.
        String value = colors.optString(name);
        return value.isEmpty() ? fallback : Color.parseColor(value);
    }

    public int getPrimaryColor()
    {
        // Chain: "primary", then "tint", then LoginTheme's tint.
        return color("primary", getBrandedColor(context, BrandedColor.TINT_COLOR));
    }

    public int getSecondaryColor()
    {
        return color("secondary", getBrandedColor(context, BrandedColor.BACKGROUND_COLOR));
    }

    public int getStatusBarColor()
    {
        // Without "statusBar", the whole primary chain applies.
        return color("statusBar", getPrimaryColor());
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor brandedColor)
    {
        int fallback = super.getBrandedColor(context, brandedColor);
        switch (brandedColor)
        {
            case TINT_COLOR:
                return color("tint", fallback);
            case LOGIN_BUTTON_COLOR:
                return color("loginButton", fallback);
            case LOGIN_BUTTON_TEXT_COLOR:
                return color("loginButtonText", fallback);
            case HEADER_TEXT_COLOR:
                return color("headerText", fallback);
            // Every other branded colour, BACKGROUND_COLOR among them, reads "background".
            default:
                return color("background", fallback);
        }
    }
}
