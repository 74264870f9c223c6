/*
 * Keeps the chosen organizations as one '^'-joined string of org ids in preferences: saveServers
 * replaces the whole list, addOrg appends and removeOrg drops an id. getSavedOrgs returns "" when
 * nothing is saved.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.AmountFormatter;
import epic.mychart.android.library.utilities.PrefsUtil;

/**
 * The organizations the user picked, saved as their ids in order, separated by '^'.
 */
public class OrgStorage
{
    private static final String KEY = "PreferredOrgs";

    public static String getSavedOrgs(Context context)
    {
        return PrefsUtil.getString(KEY, "");
    }

    public static void saveServers(List<WebServer> servers)
    {
        List<String> ids = new ArrayList<>();
        for (WebServer server : servers)
        {
            ids.add(server.getOrgId());
        }
        PrefsUtil.putString(KEY, String.join("^", ids));
    }

    public static void addOrg(String orgId)
    {
        List<String> ids = AmountFormatter.split(getSavedOrgs(null), '^');
        // An id already saved is not added twice, and nothing is written.
        if (!ids.contains(orgId))
        {
            ids.add(orgId);
            PrefsUtil.putString(KEY, String.join("^", ids));
        }
    }

    public static void removeOrg(String orgId)
    {
        List<String> ids = AmountFormatter.split(getSavedOrgs(null), '^');
        // Removes only the first match; an unsaved id leaves the list as it was, though it is
        // still written back.
        ids.remove(orgId);
        PrefsUtil.putString(KEY, String.join("^", ids));
    }
}
