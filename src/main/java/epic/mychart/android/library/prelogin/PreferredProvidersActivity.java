package epic.mychart.android.library.prelogin;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.ErrorAlert;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.utilities.AmountFormatter;

/**
 * The organization picker: the phonebook's organizations, each with a check box, the saved ones checked. Done saves
 * the checked ones and hands them back to LoginActivity; back leaves the saved organizations as they were.
 */
public class PreferredProvidersActivity extends AppCompatActivity
{
    private final List<WebServer> servers = new ArrayList<>();
    private ListView list;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_preferred_providers);
        setTitle(R.string.wp_preferred_providers_title);
        list = findViewById(R.id.PreferredProviders_List);
        // Done is enabled once the phonebook is shown, so an unloaded list can't clear the saved organizations.
        doneButton = findViewById(R.id.PreferredProviders_Done);
        doneButton.setOnClickListener(view -> saveCheckedServers());

        ServerLookup.loadServers(this, new ServerLookup.ServerLookupListener()
        {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> result)
            {
                showServers(result.getServers());
            }

            @Override
            public void onServersError(ServerError error)
            {
                ErrorAlert.show(PreferredProvidersActivity.this, error.getMessage());
            }
        });
    }

    private void showServers(List<WebServer> phonebook)
    {
        servers.addAll(phonebook);
        List<CharSequence> names = new ArrayList<>();
        for (WebServer server : servers)
        {
            names.add(server.getTitle());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        List<String> savedIds = AmountFormatter.split(OrgStorage.getSavedOrgs(this), '^');
        for (int i = 0; i < servers.size(); i++)
        {
            list.setItemChecked(i, savedIds.contains(servers.get(i).getOrgId()));
        }
        doneButton.setEnabled(true);
    }

    private void saveCheckedServers()
    {
        // The saved organizations keep their order; newly checked ones follow in the phonebook's order.
        ArrayList<WebServer> checked = new ArrayList<>();
        for (String orgId : AmountFormatter.split(OrgStorage.getSavedOrgs(this), '^'))
        {
            for (int i = 0; i < servers.size(); i++)
            {
                if (list.isItemChecked(i) && servers.get(i).getOrgId().equals(orgId))
                {
                    checked.add(servers.get(i));
                }
            }
        }
        for (int i = 0; i < servers.size(); i++)
        {
            if (list.isItemChecked(i) && !checked.contains(servers.get(i)))
            {
                checked.add(servers.get(i));
            }
        }

        // With none checked nothing is saved, and LoginActivity closes.
        OrgStorage.saveServers(checked);
        setResult(checked.isEmpty() ? RESULT_CANCELED : RESULT_OK, LoginActivity.newIntent(this, 0, checked));
        finish();
    }
}
