/*
 * Fetches the phonebook JSON on one background thread and turns each entry of its "organizations"
 * array into a WebServer. The list, or a generic ServerError, is handed to the listener through
 * the main looper. normalizeOrgId gives the form in which org ids are compared.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.customobjects.ServerListResult;

/**
 * Looks organizations up in the phonebook.
 */
public class ServerLookup
{
    // One thread for all lookups, so they answer in the order they were asked.
    private static final Executor LOOKUPS = Executors.newSingleThreadExecutor();

    /**
     * Both callbacks run on the main thread.
     */
    public interface ServerLookupListener
    {
        void onServersLoaded(ServerListResult<WebServer> result);

        void onServersError(ServerError error);
    }

    /**
     * Org ids are compared as the phonebook writes them: trimmed and in upper case.
     */
    public static String normalizeOrgId(String orgId)
    {
        // Locale.US keeps the upper-casing the same on every device, so " org-i " becomes "ORG-I"
        // even where the device language would map i to a dotted capital.
        return orgId == null ? null : orgId.trim().toUpperCase(Locale.US);
    }

    /**
     * Reads the phonebook off the main thread and answers on it.
     */
    public static void loadServers(Context context, final ServerLookupListener listener)
    {
        // The message is read here, on the calling thread, so the background task needs no
        // Context.
        final String errorMessage = context.getString(R.string.wp_generic_servererror);
        final Handler main = new Handler(Looper.getMainLooper());
        LOOKUPS.execute(() ->
        {
            try
            {
                // "phonebook" is appended directly, so the configured base is expected to end with
                // a slash.
                HttpURLConnection connection = (HttpURLConnection) new URL(MyChartManager.getPhonebookUrl() + "phonebook").openConnection();
                try (InputStream in = connection.getInputStream())
                {
                    // The body is read whole as UTF-8. Bad JSON, a missing "organizations" key or
                    // a non-object entry throws and ends in the error callback.
                    JSONArray orgs = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("organizations");
                    List<WebServer> servers = new ArrayList<>();
                    for (int i = 0; i < orgs.length(); i++)
                    {
                        servers.add(new WebServer(orgs.getJSONObject(i)));
                    }
                    // An empty organizations array still counts as loaded, with an empty list.
                    main.post(() -> listener.onServersLoaded(new ServerListResult<>(servers)));
                }
            }
            catch (Exception e)
            {
                // HTTP error statuses, network failures and parse errors all give the same generic
                // message, and the cause is not passed on.
                main.post(() -> listener.onServersError(new ServerError(errorMessage)));
            }
        });
    }
}
