package epic.mychart.android.library.prelogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.authentication.login.fragments.OrganizationCardFragment;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import epic.mychart.android.library.utilities.AmountFormatter;

import epic.mychart.android.library.general.ServerTheme;

/**
 * One login page per organization: the organization's card, fed from the login screen's shared LoginLiveModel.
 * Pages are kept per organization, so the same organization keeps its card when the list changes.
 */
public class LoginPagerAdapter extends FragmentPagerAdapter
{
    private final LoginActivity activity;
    private final List<WebServer> servers;
    private final LoginLiveModel loginModel;
    private final SparseArray<OrganizationCardFragment> cards = new SparseArray<>();
    private final Set<EditText> boundUsernameFields = Collections.newSetFromMap(new WeakHashMap<>());

    public LoginPagerAdapter(LoginActivity activity, List<WebServer> servers)
    {
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.servers = servers;
        loginModel = new ViewModelProvider(activity).get(LoginLiveModel.class);
        LoginHelper.setLoginActivity(activity);

        // A card that removes its organization says so by broadcast: the pages are shown again without it.
        BroadcastReceiver favoritesChanged = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                List<String> saved = AmountFormatter.split(OrgStorage.getSavedOrgs(activity), '^');
                servers.removeIf(server -> !saved.contains(server.getOrgId()));
                activity.refreshServers();
            }
        };
        ContextCompat.registerReceiver(activity, favoritesChanged,
                new IntentFilter("com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_CHANGE_FAVORITE_ORGS"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
        {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment fragment, @NonNull View view, Bundle savedInstanceState)
            {
                if (fragment instanceof OrganizationCardFragment)
                {
                    view.getViewTreeObserver().addOnGlobalLayoutListener(() -> bindUsernameField((OrganizationCardFragment) fragment, view));
                }
            }

            // Only the card shown is resumed: a notification's login starts once its own card is there.
            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment fragment)
            {
                if (fragment instanceof OrganizationCardFragment)
                {
                    PreloginDeeplinkManager.startPushLogin((OrganizationCardFragment) fragment);
                }
            }
        }, false);
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) ->
        {
            if (event == Lifecycle.Event.ON_DESTROY)
            {
                activity.unregisterReceiver(favoritesChanged);
            }
        });
    }

    /**
     * The card's username field (its first text field, once laid out) gets back the username the login screen kept
     * for the organization, and then tells the login screen what is typed, as the screen's own pages did.
     */
    private void bindUsernameField(OrganizationCardFragment card, View view)
    {
        EditText field = firstEditText(view);
        if (field == null || !boundUsernameFields.add(field))
        {
            return;
        }
        for (WebServer server : servers)
        {
            if (server.getOrgId().equals(card.getOrgId()) && field.getText().length() == 0)
            {
                field.setText(activity.getSavedUsername(server));
            }
        }
        field.addTextChangedListener(activity);
    }

    private static EditText firstEditText(View view)
    {
        if (view instanceof EditText)
        {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            EditText field = firstEditText(((ViewGroup) view).getChildAt(i));
            if (field != null)
            {
                return field;
            }
        }
        return null;
    }

    private static OrganizationLogin organizationOf(LoginActivity activity, WebServer server)
    {
        return new OrganizationLogin(server, server.getEntry(), new ServerTheme(activity, server));
    }

    /**
     * Gives the shared model the organizations of restored pages before the fragment manager restores their cards,
     * which look their organization up as they are created.
     */
    public static void restoreOrganizations(LoginActivity activity, List<WebServer> servers)
    {
        LoginLiveModel model = new ViewModelProvider(activity).get(LoginLiveModel.class);
        for (WebServer server : servers)
        {
            model.setOrganization(organizationOf(activity, server));
        }
    }

    @Override
    public int getCount()
    {
        return servers.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position)
    {
        OrganizationLogin organization = organizationOf(activity, servers.get(position));
        loginModel.setOrganization(organization);
        return OrganizationCardFragment.getInstance(organization, position == 0);
    }

    @Override
    public long getItemId(int position)
    {
        return servers.get(position).getOrgId().hashCode();
    }

    @Override
    public int getItemPosition(@NonNull Object object)
    {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        OrganizationCardFragment card = (OrganizationCardFragment) super.instantiateItem(container, position);
        cards.put(position, card);
        return card;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        super.destroyItem(container, position, object);
        if (cards.get(position) == object)
        {
            cards.remove(position);
        }
    }

    /**
     * The organization cards show no web content.
     */
    public boolean isWebContentShown(int position)
    {
        return false;
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }

    /**
     * The organization's login methods may have changed: the card works out again what to offer.
     */
    public void update(int position, boolean useBiometrics)
    {
        if (cards.get(position) != null)
        {
            cards.get(position).onLoginMethodsChanged(true);
        }
    }

    public void deselectPage(int position)
    {
        if (cards.get(position) != null)
        {
            cards.get(position).toggleEditMode(false);
        }
    }

    public void selectPage(int position)
    {
        // The card needs nothing when it comes into view.
    }

    public void bindPage(int position, WebServer server)
    {
        loginModel.setOrganization(organizationOf(activity, server));
    }

    public void setKeyboardShown(boolean shown, int position)
    {
        // The card lays itself out around the keyboard.
    }

    public void setUsernameFilled(int position, boolean filled)
    {
        // The card enables its login button from its own fields.
    }

    public void setAccessible(int position, boolean accessible)
    {
        View view = cards.get(position) == null ? null : cards.get(position).getView();
        if (view != null)
        {
            view.setImportantForAccessibility(accessible ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    public void onConfigurationChanged(int position)
    {
        // The card is laid out again by Compose.
    }

    public void resetPage(int position)
    {
        if (cards.get(position) != null)
        {
            cards.get(position).scrollToTop();
        }
    }

    /**
     * The cards keep no history of their own to go back through.
     */
    public boolean canGoBack(int position)
    {
        return false;
    }

    /**
     * The card at the position, once the pager has made it.
     */
    public OrganizationCardFragment getCard(int position)
    {
        return cards.get(position);
    }
}
