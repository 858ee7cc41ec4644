/*
 * Gives every page the analytics tracker from onCreate, a broadcast subscription that exists only
 * between onStart and onStop, and accessors for the application, the activity and the resources.
 * Subclasses add receivers by overriding registerBroadcastReceivers, which is called on a fresh
 * hub just before it registers. They can also hook into the empty refresh, pane, back and keyboard
 * callbacks.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import analytics.Analytics;
import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The base of every page of the app. It gives the pages the application, their activity and
 * their resources, and subscribes their broadcast receivers while the page is started: a page
 * overrides registerBroadcastReceivers and subscribes there.
 */
public class BaseFragment extends Fragment
{
    /**
     * Implemented by the activity that shows a page's detail: the detail page goes into the
     * source page's detail pane when it has one, else into the main pane.
     */
    public interface OnDisplayDetailFragmentListener
    {
        void onDisplayDetailFragment(Bundle args, BaseFragment source, BaseFragment detail, Object sharedElement, boolean addToBackStack);
    }

    protected TabFragmentType m_eTabFragmentType;
    protected BodyFragmentType m_eBodyFragmentType;
    public String mTitle;
    protected OnDisplayDetailFragmentListener m_onItemSelectedListener;
    protected Analytics mTracker;

    private BroadcastHub broadcastHub = null;

    public BaseFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mTracker = MobileApplication.instance.getAnalytics();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A new hub on each start, so no receiver outlives a stop; the override subscribes again
        // every time the page starts.
        broadcastHub = new BroadcastHub(requireContext());
        registerBroadcastReceivers(broadcastHub);
        broadcastHub.register();
    }

    @Override
    public void onStop()
    {
        // The field is cleared after unregistering, so a second onStop does nothing.
        if (broadcastHub != null)
        {
            broadcastHub.unregister();
            broadcastHub = null;
        }
        super.onStop();
    }

    /**
     * Subscribes the page's receivers; they are registered from onStart to onStop.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
    }

    /** A new page of the class whose layout is the given one, or null for another layout. */
    public static BaseFragment getFragmentById(int layoutId)
    {
        // Only the dialer's layout id maps to a page; any other id gives null.
        if (layoutId == dialer.DialerFragment.getLayoutIds())
        {
            return new dialer.DialerFragment();
        }
        return null;
    }

    public MobileVoipApplication getApp()
    {
        // Cast of the process-wide instance; this works even while the page is detached, unlike
        // getActivity.
        return (MobileVoipApplication) MobileApplication.instance;
    }

    public BaseActivity getBaseActivity()
    {
        // Null while the page is not attached; the cast expects the host activity to extend
        // BaseActivity.
        return (BaseActivity) getActivity();
    }

    public Resources getBaseResources()
    {
        return getResources();
    }

    public String getPackageName()
    {
        // Taken from the application, so no attached context is needed.
        return MobileApplication.instance.getPackageName();
    }

    public String getFragmentTag()
    {
        return getTag();
    }

    /** Reloads what the page shows; bVisible tells whether the page is on screen. */
    public void refreshPage(boolean bVisible)
    {
    }

    public void hideMainPane()
    {
    }

    public void showMainPane()
    {
    }

    /** Returns true when the page handled the back key itself. */
    public boolean onBackPressed()
    {
        // The default leaves the back key to the activity.
        return false;
    }

    /** Returns true when the page changed its layout for the keyboard. */
    public boolean onKeyboardVisibilityChanged(boolean bVisible)
    {
        return false;
    }
}
