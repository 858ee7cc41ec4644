/*
 * Runs outgoing VoIP calls through the real dialer under Robolectric, against a CallService
 * instance the test holds. Setup creates the service and makes binding to it return that
 * instance's binder. It then logs alice on, selects a caller id, records every call-state
 * broadcast into states and opens the dialer. Tests dial through the views and advance the main
 * looper by fixed times so the call rings, connects and runs. They then check the call state, the
 * foreground notification, call log rows, the history list, end dialogs and the balance.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.EditText;

import com.itelsophtphone.contacts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import dialer.DialerFragment;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.services.CallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

    private MobileVoipApplication app;
    private CallService service;
    private MainActivity activity;
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void signInAndOpenDialer() {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        // Created directly so the test holds the same instance the app binds to and can inspect
        // its foreground state.
        ServiceController<CallService> controller = Robolectric.buildService(CallService.class).create();
        service = controller.get();
        // Any bindService for CallService gets this instance's binder, so the app drives this
        // exact service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.onBind(new Intent()));
        UserAccount.getInstance().SetAccount("alice", "wonderland7");
        UserAccount.getInstance().LogOn();
        // Gives the log-on 200 ms of looper time to finish before a caller id is chosen.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        // A caller id is chosen up front, so dialing goes straight to the call without asking for
        // one.
        app.controller.setSelectedCallerId("+31201234567");
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // -1 marks a broadcast without the extra. The tests search this list for the
                // Dialing and Connected values.
                states.add(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1));
            }
        }, new android.content.IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE"), android.content.Context.RECEIVER_EXPORTED);
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.showFragment(DialerFragment.class);
        ShadowLooper.idleMainLooper();
    }

    private void dial(String number) {
        ((EditText) activity.findViewById(R.id.dialpad_edittext)).setText(number);
        // No call type is picked here, unlike dialWithType in CallHubTest, so the call uses
        // whatever the dialer starts with.
        activity.findViewById(R.id.fab_start_call).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dialledCallRingsConnectsIsChargedAndEndsIntoTheCallLog() {
        Robolectric.setupContentProvider(providers.CallLogProvider.class, CallLog.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG");
        dial("+442071234567");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        // The service runs in the foreground while the call lasts; its stopping is checked at the
        // end.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(CallEventListener.CallState.Ringing, app.communication.getCallState());

        // One second of looper time takes the call from Ringing to Connected, at which point the
        // charge text shows a euro amount.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(CallEventListener.CallState.Connected, app.communication.getCallState());
        assertTrue(app.communication.getChargeText().contains("€"));

        // Ninety seconds of talk time pass, then the end-call broadcast hangs up.
        ShadowLooper.idleMainLooper(90, java.util.concurrent.TimeUnit.SECONDS);
        app.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_End_Call"));
        ShadowLooper.idleMainLooper();

        assertEquals(CallEventListener.CallState.Idle, app.communication.getCallState());
        assertTrue(states.contains(CallEventListener.CallState.Dialing.getValue()));
        assertTrue(states.contains(CallEventListener.CallState.Connected.getValue()));
        assertTrue(shadowOf(service).isForegroundStopped());
        try (android.database.Cursor rows = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("+442071234567", rows.getString(rows.getColumnIndex(CallLog.Calls.NUMBER)));
            // 2 is CallLog.Calls.OUTGOING_TYPE, and DURATION is the 90 seconds idled above.
            assertEquals(2, rows.getInt(rows.getColumnIndex(CallLog.Calls.TYPE)));
            assertEquals(90L, rows.getLong(rows.getColumnIndex(CallLog.Calls.DURATION)));
            // The charge is 50000 + 2 × 100000 = 250000. The balance assertion below expects
            // 5000000 − 250000 = 4750000.
            assertEquals(50000L + 2 * 100000L, rows.getLong(rows.getColumnIndex(CallLog.Calls.DATA_USAGE)));
        }
        assertEquals(5000000L - 250000L, UserAccount.getInstance().GetBalance());
    }

    @Test
    public void callsTabListsTheCallsMadeNewestFirst() {
        Robolectric.setupContentProvider(providers.CallLogProvider.class, CallLog.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG");
        // Each call connects and is stopped, then 60 s pass, so the two rows get distinct times
        // that the history list can order.
        for (String number : new String[]{"+442070000001", "+442070000002"}) {
            dial(number);
            ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
            app.communication.stopCall();
            ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        }
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_history);
        ShadowLooper.idleMainLooper();
        android.widget.ListView list = activity.findViewById(R.id.page_list);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the second number dialled heads the list.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Outgoing  +442070000002"));
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("Outgoing  +442070000001"));
    }

    @Test
    public void refusedCallEndsWithTheMessageOfItsEndCauseAndItsCallScreenCloses() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the dial ends in the service-unavailable message and never
        // connects. The saved network is restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dial("+442071234567");
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(app.communication.getCallState() != CallEventListener.CallState.Connected);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A two-digit number is refused at once: the state is Ended without any looper idling, and
        // the message appears as a dialog, not a toast.
        dial("12");
        assertEquals(CallEventListener.CallState.Ended, app.communication.getCallState());
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber),
                shadowOf(dialog).getMessage().toString());
        assertNull(ShadowToast.getLatestToast());
        // The call screen still opened, and after CLOSE_DELAY_MS of looper time it finishes
        // itself.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(CallActivity.CLOSE_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(screen.isFinishing());
    }
}
