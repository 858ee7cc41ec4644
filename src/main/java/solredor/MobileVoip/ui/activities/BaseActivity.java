/*
 * Keeps static pointers to the foreground activity and to the newest live activity, so code
 * outside an activity can reach one, and binds every activity to the call service from onCreate to
 * onDestroy. onResume sets both pointers and runs the work that onShown deferred; onPause clears
 * current, and onDestroy clears whichever pointer still names this activity. Pages are built by
 * reflection and put into the main pane with a back-stack entry, while detail pages go into the
 * source page's detail pane when it has one. Permission answers go to the page held in
 * pendingPermissionFragment.
 */
package solredor.MobileVoip.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.itelsophtphone.contacts.R;

import logging.Logger;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.services.CallService;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The base of every activity of the app. It keeps track of the activity in the foreground
 * ({@link #current}) and of the last one created ({@link #fallback}), which the classes that
 * show dialogs, pages and notifications from outside an activity work on, and it shows the
 * pages in its main pane.
 */
public class BaseActivity extends AppCompatActivity implements BaseFragment.OnDisplayDetailFragmentListener
{
    /** The activity in the foreground, or null while none of ours is. */
    public static BaseActivity current = null;

    /** The activity created last and not yet destroyed; used while none is in the foreground. */
    public static BaseActivity fallback = null;

    /** The page that asked for a permission; it is refreshed with the result. */
    public Fragment pendingPermissionFragment = null;

    private static boolean callInProgress = false;

    /** Work for the next activity that comes to the foreground, while the one shown closes. */
    private static final List<Consumer<BaseActivity>> forNextShown = new ArrayList<>();

    /** The binding to the call service, which holds the ongoing-call notification. */
    public static class CallServiceConnection implements ServiceConnection
    {
        private CallService service = null;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Any other binder type leaves the connection unbound rather than failing the cast.
            service = binder instanceof CallService.LocalBinder ? ((CallService.LocalBinder) binder).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
        }

        /**
         * Binding is asynchronous, so this is still false right after onCreate, until
         * onServiceConnected arrives.
         */
        public boolean isBound()
        {
            return service != null;
        }

        public CallService getService()
        {
            return service;
        }
    }

    private final CallServiceConnection serviceConnection = new CallServiceConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the first onResume, so onShown already has a target while the activity
        // starts.
        fallback = this;
        // BIND_AUTO_CREATE creates the service on demand; the matching unbind is in onDestroy.
        bindService(new Intent(this, CallService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public CallServiceConnection getServiceConnection()
    {
        return serviceConnection;
    }

    public static void setCallInProgress(boolean inProgress)
    {
        callInProgress = inProgress;
    }

    /**
     * Runs the work on the activity the user sees: the one in the foreground (else the last one
     * created); while that one closes, on the next one that comes to the foreground. Without any
     * activity nothing runs.
     */
    public static void onShown(Consumer<BaseActivity> work)
    {
        // When no activity is resumed, for example between one activity's onPause and the next
        // one's onResume, the newest live activity is used.
        BaseActivity activity = current != null ? current : fallback;
        if (activity == null)
        {
            return;
        }
        // A finishing activity would not show the work, so it waits in forNextShown until some
        // activity's onResume runs it.
        if (activity.isFinishing())
        {
            forNextShown.add(work);
        }
        else
        {
            work.accept(activity);
        }
    }

    /** True while the call screen is in the foreground. */
    public static boolean isCallScreenShown()
    {
        // False while no activity is in the foreground, since instanceof is false for null.
        return current instanceof CallActivity;
    }

    /** Opens the call screen for the call in progress. */
    public void showCallScreen()
    {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("activecall", true);
        // SINGLE_TOP reuses a call screen that is already on top instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** Where the connection diagnostics write their lines. */
    public StringBuilder getDiagnosticsOutput()
    {
        return ((MobileVoipApplication) getApplication()).diagnostics.getOutput();
    }

    /** True when an activity answers the intent. */
    public static boolean canResolve(Context context, Intent intent)
    {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Starts a call of the type (the id of the call-type button) with the chosen caller id:
     * a callback call rings the caller id and then the number.
     */
    public void startCallAction(int callTypeId, String number, String name, String callerId)
    {
        MobileVoipApplication application = (MobileVoipApplication) getApplication();
        // Only the callback button goes through tryCallBack, and the call screen opens only when
        // that returns true; every other type goes to CallLauncher with this activity.
        if (callTypeId == R.id.fab_call_back_type)
        {
            if (application.communication.tryCallBack(this, number, name, callerId))
            {
                showCallScreen();
            }
        }
        else
        {
            app.communication.CallLauncher.getInstance().startCall("CallAction", callTypeId, number, name, this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        current = this;
        fallback = this;
        // The queue is copied and cleared first, so work that calls onShown and adds to
        // forNextShown cannot disturb the loop, and each item runs once.
        List<Consumer<BaseActivity>> waiting = new ArrayList<>(forNextShown);
        forNextShown.clear();
        for (Consumer<BaseActivity> work : waiting)
        {
            work.accept(this);
        }
    }

    @Override
    protected void onPause()
    {
        // Checked so that pausing never clears a pointer that another activity already holds.
        if (current == this)
        {
            current = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the bind in onCreate; each pointer is cleared only if it still names this
        // activity, so a newer activity keeps its place.
        unbindService(serviceConnection);
        if (fallback == this)
        {
            fallback = null;
        }
        if (current == this)
        {
            current = null;
        }
        super.onDestroy();
    }

    public void showFragment(Class<?> fragmentClass)
    {
        showFragment(fragmentClass, null);
    }

    public void showFragment(Class<?> fragmentClass, Bundle args)
    {
        // The class name serves as both the fragment tag and the back-stack name, so
        // removeFragment can find the page by fragmentClass.getName().
        showFragment(fragmentClass, args, null, fragmentClass.getName(), null);
    }

    /**
     * Shows a new page of the class in the main pane, on the back stack under its tag.
     * The source and the shared element are not used by this activity.
     */
    public void showFragment(Class<?> fragmentClass, Bundle args, Object source, String tag, Object sharedElement)
    {
        try
        {
            // Needs a no-argument constructor; if it is missing or fails, the error is logged and
            // nothing is shown.
            Fragment fragment = (Fragment) fragmentClass.getDeclaredConstructor().newInstance();
            fragment.setArguments(args);
            // replace takes out whatever is in the main pane, and the back-stack entry lets Back
            // restore it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_pane, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
        catch (ReflectiveOperationException e)
        {
            Logger.exception("ACTIVITY", "Unable to show " + fragmentClass.getName(), e);
        }
    }

    /**
     * Opens the tab with the menu id; from another activity the main screen is opened on it.
     */
    public void navigateTo(int menuId, Bundle args)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_NAVIGATE_TO, menuId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** The title bar of the activity. */
    public ActionBar getToolbar()
    {
        return getSupportActionBar();
    }

    /** Removes the page with the tag, and its back-stack entry when it is the newest. */
    public void removeFragment(String tag)
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        int count = fm.getBackStackEntryCount();
        // Only the newest entry is popped by name. With the stack [A, B], tag B pops B's entry,
        // while tag A removes A's fragment with a plain transaction.
        if (count > 0 && tag != null && tag.equals(fm.getBackStackEntryAt(count - 1).getName()))
        {
            fm.popBackStack();
        }
        else if (fragment != null)
        {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Shows the detail page in the source page's detail pane when its layout has one, else in
     * the main pane.
     */
    @Override
    public void onDisplayDetailFragment(Bundle args, BaseFragment source, BaseFragment detail, Object sharedElement, boolean addToBackStack)
    {
        if (args != null)
        {
            detail.setArguments(args);
        }
        // The source's view must exist; before onCreateView or after onDestroyView, the detail
        // goes to the main pane.
        boolean inSource = source != null && source.getView() != null && source.getView().findViewById(R.id.detail_pane) != null;
        androidx.fragment.app.FragmentTransaction transaction = inSource
                ? source.getChildFragmentManager().beginTransaction().replace(R.id.detail_pane, detail, detail.getClass().getName())
                : getSupportFragmentManager().beginTransaction().replace(R.id.main_pane, detail, detail.getClass().getName());
        // A detail in the main pane is always stacked, so Back returns to the source page; in the
        // detail pane it is stacked only on request, so swapping details side by side adds no
        // entries.
        if (addToBackStack || !inSource)
        {
            transaction.addToBackStack(detail.getClass().getName());
        }
        transaction.commit();
    }

    /** The class name of the page in the main pane. */
    public String getCurrentFragmentName()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // Null while the main pane holds no fragment.
        return fragment == null ? null : fragment.getClass().getName();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty answer is a request that was cancelled, or refused because another one runs.
        if (pendingPermissionFragment != null && grantResults.length > 0)
        {
            // The page that asked is shown again once the permission is granted; after a denial
            // it keeps its refusal, so that it doesn't ask again at once.
            Fragment fragment = pendingPermissionFragment;
            pendingPermissionFragment = null;
            if (fragment instanceof BaseFragment)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ((BaseFragment) fragment).refreshPage(true);
                }
            }
            else
            {
                // Other fragments get the raw answer, granted or not, to handle themselves.
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
