/*
 * Wraps one phonebook JSON entry and reads each property on demand through optString or
 * optBoolean, so a missing key reads as "" or false. The "id" string is the organization's
 * identity: equals and hashCode use it alone, and the passcode, biometric and saved-username
 * lookups in ServerPrefs are keyed by it. Parcelling writes the entry as JSON text, and CREATOR
 * parses it back.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;

import org.json.JSONException;
import org.json.JSONObject;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.ServerPrefs;

/**
 * An organization of the phonebook: its server, labels, colours and the ways its users can log in. It is kept as the
 * phonebook's JSON entry, which is also what is parcelled.
 */
public class WebServer implements Parcelable, IPEPhonebookEntry
{
    public enum ServerMode
    {
        CUSTOM_SERVER_PHONEBOOK,
        CUSTOM_SERVER_WEBSERVER
    }

    /**
     * The entry is held, not copied, and getEntry hands out this same object, so changes made
     * through it show in every getter.
     */
    private final JSONObject entry;

    public WebServer(JSONObject entry)
    {
        this.entry = entry;
    }

    /**
     * The generic multi-organization app always works from the phonebook.
     */
    public static ServerMode getServerMode()
    {
        return ServerMode.CUSTOM_SERVER_PHONEBOOK;
    }

    /**
     * The organization a branded app is built for. The generic app has none of its own, so this is the
     * phonebook's address without any organization.
     */
    public static WebServer getDefaultServer(Context context)
    {
        // Example: the app name becomes the organization name, with an empty id and empty labels.
        // The label getters then fall back to the default strings, and isCustomServer is true.
        return createServer(context, context.getString(R.string.app_name), "", "");
    }

    public static WebServer createServer(Context context, String name, String usernameLabel, String passwordLabel)
    {
        try
        {
            // Only usernamePasswordLogin is switched on; passcode, biometric and autoLogin read as
            // false because their keys are absent.
            return new WebServer(new JSONObject().put("id", "").put("name", name).put("url", MyChartManager.getPhonebookUrl())
                    .put("usernameLabel", usernameLabel).put("passwordLabel", passwordLabel)
                    .put("usernamePasswordLogin", true));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String getOrgId()
    {
        return entry.optString("id");
    }

    public String getUrl()
    {
        return entry.optString("url");
    }

    public CharSequence getTitle()
    {
        return entry.optString("name");
    }

    @Override
    public String getOrganizationName()
    {
        return entry.optString("name");
    }

    @Override
    public String getMyChartBrandName()
    {
        // Falls back to the organization name when the entry has no brandName.
        return entry.optString("brandName", entry.optString("name"));
    }

    public boolean isCustomServer()
    {
        // True for every createServer result, and for any phonebook entry without an id.
        return getOrgId().isEmpty();
    }

    public String getUsernameLabel(Context context)
    {
        String label = entry.optString("usernameLabel");
        // An empty label counts as missing and gives the default string.
        return label.isEmpty() ? context.getString(R.string.wp_login_username) : label;
    }

    public String getPasswordLabel(Context context)
    {
        String label = entry.optString("passwordLabel");
        return label.isEmpty() ? context.getString(R.string.wp_login_password) : label;
    }

    public String getResetPasswordUrl()
    {
        return entry.optString("resetPasswordUrl");
    }

    /**
     * Whether the phonebook marks the organization to log in on its own once its page is selected.
     */
    public boolean isAutoLogin(Context context)
    {
        return entry.optBoolean("autoLogin");
    }

    /**
     * The phonebook's entry of the organization.
     */
    public JSONObject getEntry()
    {
        return entry;
    }

    @Override
    public boolean isUsernamePasswordLoginEnabled()
    {
        return entry.optBoolean("usernamePasswordLogin");
    }

    @Override
    public boolean isPasscodeLoginEnabled()
    {
        // Needs both the phonebook flag and a passcode saved on the device for this org id.
        return entry.optBoolean("passcodeLogin") && ServerPrefs.hasPasscode(getOrgId());
    }

    @Override
    public boolean isBiometricLoginEnabled(Context context)
    {
        // All four must hold: the phonebook allows it, the feature flag is on, biometrics are
        // enabled for this org, and they are not suppressed.
        return entry.optBoolean("biometricLogin") && FeatureFlags.isBiometricFeatureEnabled(context)
                && ServerPrefs.isBiometricEnabled(getOrgId()) && !ServerPrefs.isBiometricSuppressed(getOrgId());
    }

    public boolean hasStoredUsername()
    {
        return !getStoredUsername().isEmpty();
    }

    @Override
    public String getStoredUsername()
    {
        return ServerPrefs.getSavedUsername(getOrgId());
    }

    @Override
    public void clearStoredUsername()
    {
        ServerPrefs.clearSavedUsername(null, getOrgId());
    }

    @Override
    public boolean equals(Object other)
    {
        // Entries with the same id are equal even when their names or flags differ, and all
        // createServer results, with their empty id, equal one another.
        return other instanceof WebServer && ((WebServer) other).getOrgId().equals(getOrgId());
    }

    @Override
    public int hashCode()
    {
        return getOrgId().hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the JSON text is written, which is exactly what createFromParcel parses back.
        dest.writeString(entry.toString());
    }

    public static final Creator<WebServer> CREATOR = new Creator<WebServer>()
    {
        @Override
        public WebServer createFromParcel(Parcel source)
        {
            try
            {
                return new WebServer(new JSONObject(source.readString()));
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public WebServer[] newArray(int size)
        {
            return new WebServer[size];
        }
    };
}
