/*
 * Hosts the page chosen from the call hub's state: the accounting page while phone-to-phone
 * information exists, else the active call page. Both the call-ended broadcast and a check of the
 * call state at creation post finish on the main looper after CLOSE_DELAY_MS. onDestroy
 * unsubscribes and drops any finish still pending.
 */
package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.itelsophtphone.contacts.R;

import app.communication.AppCommunicationControl;
import app.communication.CallEventListener;
import screens.AccountingFragment;
import shared.MobileVoip.BroadcastHub;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The call screen: the in-call page of a VoIP call, or the page of a callback call. It closes
 * once the call has ended, after the page's own end-of-call work (CLOSE_DELAY_MS).
 */
public class CallActivity extends BaseActivity
{
    /** The call screen that is open, or null. */
    public static CallActivity instance = null;

    /** The page the call screen shows. */
    public BaseFragment activeFragment = null;

    /**
     * In milliseconds: an ended call closes the screen two seconds later.
     */
    public static final long CLOSE_DELAY_MS = 2000;

    private BroadcastHub callEnded;
    private final Handler closer = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_call);
        callEnded = new BroadcastHub(this);
        callEnded.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // Each broadcast posts its own delayed finish; onDestroy removes any that are
                // still pending.
                closer.postDelayed(CallActivity.this::finish, CLOSE_DELAY_MS);
            }
        });
        callEnded.register();
        // On a fresh start the page is committed at once, so activeFragment is attached before
        // onCreate returns; after a restore, the fragment manager has already rebuilt it.
        if (savedInstanceState == null)
        {
            MobileVoipApplication application = (MobileVoipApplication) getApplication();
            activeFragment = application.communication.getPhone2PhoneInformation() != null
                    ? new AccountingFragment() : new ActiveCallDetailFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_pane, activeFragment, activeFragment.getClass().getName())
                    .commitNow();
        }
        else
        {
            activeFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_pane);
        }
        // Opened after the call already ended (a refused call ends before the screen subscribes):
        // it closes as it does after an ended call.
        AppCommunicationControl communication = ((MobileVoipApplication) getApplication()).communication;
        CallEventListener.CallState state = communication.getCallState();
        // Phone-to-phone sessions are left out; only a call in the Idle or Ended state closes the
        // screen here.
        if (communication.getPhone2PhoneInformation() == null
                && (state == CallEventListener.CallState.Idle || state == CallEventListener.CallState.Ended))
        {
            closer.postDelayed(this::finish, CLOSE_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cleared only if it still names this screen, so a newer call screen keeps the pointer.
        if (instance == this)
        {
            instance = null;
        }
        callEnded.unregister();
        // Drops pending finish posts, so a destroyed activity is not finished again later.
        closer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
