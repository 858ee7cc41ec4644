/*
 * Drives the bottom navigation. Each tab either clears the back stack and replaces the main pane,
 * shows the messages panel over it, or starts buying credit. On a fresh start the selected tab is
 * shown, with the login page stacked on top when the controller needs a login. Intents, at
 * creation and through onNewIntent, can open a message page for a smsto address or select a tab by
 * menu id. A broadcast subscription that lives from onCreate to onDestroy opens the caller-id page
 * and the incoming P2P dialog.
 */
package solredor.MobileVoip.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.veldanor.history.BrandUi;
import com.itelsophtphone.contacts.R;

import app.communication.CallEventListener;
import app.communication.CallLauncher;
import app.contacts.ContactsFragment;
import app.debugsettings.LoginFragment;
import pages.CallHistoryFragment;
import pages.CallerIdFragment;
import pages.MessageFragment;
import shared.MobileVoip.BroadcastHub;
import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * The launcher activity: the main pane, in which the pages are shown, above the bottom
 * navigation with the calls, contacts, messages and top-up tabs. The brand layer dresses it
 * (BrandUi.tick) whenever its screen changes.
 */
public class MainActivity extends BaseActivity
{
    /** The menu id of the tab to open, when another activity navigates here. */
    public static final String EXTRA_NAVIGATE_TO = "NavigateTo";

    private BottomNavigationView mNavigation;

    /**
     * Opens the caller-id page when the call hub asks for a caller id, and shows an incoming P2P
     * session while it rings.
     */
    private BroadcastHub callerIdRequests;

    /** Who calls in an incoming P2P session, with its Reject; null while none rings. */
    private AlertDialog incomingSession;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mNavigation = findViewById(R.id.bottom_navigation);
        // The listener's return value decides whether the item becomes selected, so when showTab
        // returns false, the previous tab stays highlighted.
        mNavigation.setOnNavigationItemSelectedListener(item -> showTab(item.getItemId()));
        if (savedInstanceState == null)
        {
            // Skipped on restore, where the fragment manager has already rebuilt the pages.
            showTab(mNavigation.getSelectedItemId());
            // The sign-in page covers the tabs until the user is logged on; it removes itself.
            if (((MobileVoipApplication) getApplication()).controller.needsLogin())
            {
                showFragment(LoginFragment.class, null, null, "Log In", null);
            }
        }
        // Runs on every creation, restores included, so a navigation extra still in the launch
        // intent is applied again.
        navigateFromIntent(getIntent());
        callerIdRequests = new BroadcastHub(this);
        callerIdRequests.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                showFragment(CallerIdFragment.class, null, null, "CallerID", null);
            }
        });
        callerIdRequests.subscribe("solredor.MobileVoip.BroadCastId.P2P", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                showIncomingSession(intent);
            }
        });
        callerIdRequests.register();
        getSupportFragmentManager().addOnBackStackChangedListener(this::dress);
    }

    /**
     * While the P2P state is incoming, shows who calls with a Reject that ends the session; any
     * other state takes it away.
     */
    private void showIncomingSession(Intent intent)
    {
        // Any earlier dialog is removed first, so a move out of the incoming state only dismisses
        // it and a repeated incoming broadcast replaces it.
        if (incomingSession != null)
        {
            incomingSession.dismiss();
            incomingSession = null;
        }
        // A missing state extra reads as 0.
        if (intent.getIntExtra("solredor.MobileVoip.Value.P2P_TO_STATE", 0) != CallEventListener.P2PState.incomming.getValue())
        {
            return;
        }
        String number = intent.getStringExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR");
        String name = intent.getStringExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME");
        // Not cancelable, so it goes away only through Reject or the next P2P broadcast; without a
        // name the message is just the number, else the name and the number on two lines.
        incomingSession = new AlertDialog.Builder(this)
                .setTitle(R.string.MainActivity_IncomingSession)
                .setMessage(name == null || name.isEmpty() ? number : name + "\n" + number)
                .setCancelable(false)
                .setNegativeButton(R.string.MainActivity_RejectSession,
                        (dialog, which) -> ((MobileVoipApplication) getApplication()).communication.endP2PSession("Rejected"))
                .show();
    }

    /** Lets the brand layer dress the screen once the current change is laid out. */
    private void dress()
    {
        findViewById(R.id.main_root).post(() -> BrandUi.tick(this));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        dress();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            dress();
        }
    }

    @Override
    protected void onDestroy()
    {
        callerIdRequests.unregister();
        super.onDestroy();
    }

    /**
     * Shows the page of the tab in the main pane, in place of the pages opened before. Returns
     * false for a tab that opens no page.
     */
    private boolean showTab(int menuId)
    {
        Class<? extends Fragment> page = null;
        ViewGroup messages = findViewById(R.id.fragment_messages);
        // Returns true so the messages tab stays selected, while the main pane keeps its page
        // under the panel.
        if (menuId == R.id.nav_messages)
        {
            // The messages tab is the SIM messages panel, over the main pane.
            BrandUi.messages(this, messages);
            messages.setVisibility(View.VISIBLE);
            return true;
        }
        // Every other tab hides the panel first, including the top-up tab, which shows no page.
        messages.setVisibility(View.GONE);
        if (menuId == R.id.nav_history)
        {
            page = CallHistoryFragment.class;
        }
        else if (menuId == R.id.nav_contacts)
        {
            page = ContactsFragment.class;
        }
        else if (menuId == R.id.nav_topup)
        {
            // Topping up is buying credit; the tab itself shows no page.
            ((MobileVoipApplication) getApplication()).controller.showBuyCredit();
            // Returning false keeps the previously selected tab highlighted once the purchase
            // starts.
            return false;
        }
        // An unknown menu id ends here, with no page and no change of selection.
        if (page == null)
        {
            return false;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Pops every back-stack entry, so the tab's page starts a fresh stack; its own replace is
        // not stacked.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Fragment.instantiate needs a no-argument constructor; the class name is also the tag.
        fm.beginTransaction().replace(R.id.main_pane, Fragment.instantiate(this, page.getName()), page.getName()).commit();
        dress();
        return true;
    }

    /** A page shown in the main pane comes out from under the messages panel, which closes. */
    @Override
    public void showFragment(Class<?> fragmentClass, Bundle args, Object source, String tag, Object sharedElement)
    {
        // The panel is hidden first, so a page opened by the caller-id request, an intent or the
        // login check is visible.
        findViewById(R.id.fragment_messages).setVisibility(View.GONE);
        super.showFragment(fragmentClass, args, source, tag, sharedElement);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        navigateFromIntent(intent);
    }

    private void navigateFromIntent(Intent intent)
    {
        // A private message: SENDTO smsto addressed to this activity.
        if (intent != null && Intent.ACTION_SENDTO.equals(intent.getAction()) && intent.getData() != null)
        {
            Bundle args = new Bundle();
            // For smsto:5551234, getSchemeSpecificPart gives 5551234, which becomes the page's
            // number.
            args.putString(MessageFragment.ARG_NUMBER, intent.getData().getSchemeSpecificPart());
            showFragment(MessageFragment.class, args);
            return;
        }
        // A null intent, or one without the extra, gives 0, which selects nothing.
        int menuId = intent == null ? 0 : intent.getIntExtra(EXTRA_NAVIGATE_TO, 0);
        if (menuId != 0)
        {
            navigateTo(menuId, null);
        }
    }

    @Override
    public void navigateTo(int menuId, Bundle args)
    {
        // Selecting the item fires the navigation listener, so showTab runs as if the user had
        // tapped it.
        mNavigation.setSelectedItemId(menuId);
    }

    /**
     * Starts a call of the type (the id of a call-type button) to the number, once the caller id
     * question is settled.
     */
    public void startCall(int callTypeId, String number, String name)
    {
        // Leaves the caller-id question to CallLauncher.requestCall, whereas startCallAction calls
        // startCall directly.
        CallLauncher.getInstance().requestCall("Main", callTypeId, number, name, this);
    }

    /** Opens the page that helps a user who forgot the password. */
    public void showForgotPassword()
    {
        Bundle args = new Bundle();
        args.putBoolean(pages.ForgotFragment.ARG_PASSWORD, true);
        showFragment(pages.ForgotFragment.class, args);
    }

    /** Opens the page that helps a user who forgot the user name. */
    public void showForgotUsername()
    {
        showFragment(pages.ForgotFragment.class, new Bundle());
    }
}
