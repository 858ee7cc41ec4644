/*
 * Drives the signed-in main screen under Robolectric through the app's communication flows end to
 * end. It covers SMS over VoIP, callback and local-access calls, incoming P2P sessions, push
 * notifications, buying credit, choosing a caller id, and charge and review logging. Every test
 * starts from signInAlice, which logs an account on and builds MainActivity, then acts through
 * views, dialogs and broadcasts. Work is posted to the main looper, so each action is followed by
 * idling it, sometimes for a set time so that delayed replies arrive. Results are read back from
 * the latest dialog or toast, the call log provider, shared singletons such as UserAccount, Sms
 * and P2P, and the logs.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itelsophtphone.contacts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;
import dialer.DialerFragment;
import pages.CallerIdFragment;
import pages.LocalAccessWizardFragment;
import screens.AccountingFragment;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CallHubTest {

    private MobileVoipApplication app;
    private MainActivity activity;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /**
     * Logs the account on before building the activity, so MainActivity starts already signed in.
     * A test that needs another account, such as bob, calls this again.
     */
    private void signIn(String user, String password) {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        UserAccount.getInstance().SetAccount(user, password);
        UserAccount.getInstance().LogOn();
        // Advances the main looper 200 ms so that work posted by the log-on runs before the
        // activity is created.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void signInAlice() {
        signIn("alice", "wonderland7");
    }

    /**
     * Returns the newest AlertDialog shown anywhere in the app, so a call made after a click may
     * return a different dialog than the call before it.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Opens the dialer, types the number, picks entry typeIndex in the call-type chooser and
     * starts the call. The callback test passes 1 and the local-access test passes 2.
     */
    private void dialWithType(String number, int typeIndex) {
        activity.showFragment(DialerFragment.class);
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.dialpad_edittext)).setText(number);
        activity.findViewById(R.id.fab_select_call_type).performClick();
        shadowOf(dialog()).clickOnItem(typeIndex);
        activity.findViewById(R.id.fab_start_call).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void smsOverVoipAsksForACallerIdFirstThenLaterSendsAndTheResultUpdatesIt() {
        // Routes an smsto intent for the number back into the running activity through newIntent,
        // as if another app had asked to message that number.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "+447700900123", null)).setClass(activity, MainActivity.class));
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.page_input)).setText("Hello there");
        activity.findViewById(R.id.page_button).performClick();
        ShadowLooper.idleMainLooper();
        // With no caller id chosen, sending stops at this dialog and nothing reaches Sms.
        assertEquals(app.getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle), shadowOf(dialog()).getTitle().toString());
        assertTrue(Sms.getInstance().GetSent().isEmpty());

        // Clicking negative on the missing-caller-id dialog, then positive on whichever dialog
        // follows, results in exactly one sent message.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Sms.getInstance().GetSent().size());
        History.SmsEntry entry = app.history.getSms().get(0);
        // The entry starts as a successful request. Only after 200 ms of looper time does the
        // response arrive and move it to sendResponseSuccess, updating the same entry object in
        // place.
        assertEquals(History.SmsEntry.Status.sendRequestSuccess, entry.status);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(History.SmsEntry.Status.sendResponseSuccess, entry.status);
        assertEquals("+447700900123", entry.number.toString());
    }

    @Test
    public void callbackCallShowsItsSidesAndEndingItWritesTheLogRow() {
        // Registers the app's CallLogProvider at the CallLog authority and grants call-log access,
        // so that ending the call can write a row and the test can read it back.
        Robolectric.setupContentProvider(providers.CallLogProvider.class, CallLog.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG");
        // Snapshot taken so the final check measures only what this call cost.
        long balance = UserAccount.getInstance().GetBalance();
        dialWithType("+442071234567", 1);
        // With no caller id chosen, a callback first shows this chooser, and item 0 goes on to
        // start the call.
        assertEquals(app.getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        Intent screenIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), screenIntent.getComponent().getClassName());
        // Pausing the main activity and building CallActivity from the captured intent plays the
        // part of the system launching the call screen.
        controller.pause();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, screenIntent).setup().get();
        assertTrue(screen.activeFragment instanceof AccountingFragment);
        // Four seconds of looper time let both sides of the callback reach Connected before the
        // text is read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        String sides = ((TextView) screen.findViewById(R.id.page_text)).getText().toString();
        assertTrue(sides, sides.startsWith("A: +31201234567 Connected"));
        assertTrue(sides, sides.contains("B: +442071234567 Connected"));

        // The page button ends the call, and the call screen then finishes itself.
        screen.findViewById(R.id.page_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // After resume, the end-of-call dialog must be attached to MainActivity, which the test
        // checks through the dialog's base context.
        controller.resume();
        assertEquals(activity, ((android.content.ContextWrapper) dialog().getContext()).getBaseContext());
        assertEquals(app.getString(R.string.AppCommunicationControl_CallEndMessageNormal), shadowOf(dialog()).getMessage().toString());
        try (android.database.Cursor rows = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("+442071234567", rows.getString(rows.getColumnIndex(CallLog.Calls.NUMBER)));
            assertTrue(rows.getLong(rows.getColumnIndex(CallLog.Calls.DURATION)) > 0);
            // The charge is two times (50000 + 100000), which is 300000 in all. The same amount is
            // recorded in DATA_USAGE and taken from the balance below.
            assertEquals(2 * (50000L + 100000L), rows.getLong(rows.getColumnIndex(CallLog.Calls.DATA_USAGE)));
        }
        assertEquals(balance - 2 * (50000L + 100000L), UserAccount.getInstance().GetBalance());
    }

    @Test
    public void localAccessRunsTheWizardThenDialsTheLocalNumberAndShowsItsErrors() {
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        // Registers an activity that handles ACTION_CALL on tel URIs, so the local-access call
        // intent resolves under Robolectric.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.phone", "com.android.phone.Dial"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.phone", "com.android.phone.Dial"),
                new IntentFilter(Intent.ACTION_CALL) {{ addDataScheme("tel"); addCategory(Intent.CATEGORY_DEFAULT); }});

        dialWithType("+442071234567", 2);
        // Local access is not set up yet, so choosing it opens the wizard instead of calling.
        assertEquals(LocalAccessWizardFragment.class.getName(), activity.getCurrentFragmentName());
        ((EditText) activity.findViewById(R.id.page_input)).setText("+31612345678");
        activity.findViewById(R.id.page_button).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // This number produces the no-geo-number message as a toast.
        assertEquals(app.getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber), ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With this SIM operator set, starting local access again produces a call intent.
        shadowOf(telephony).setSimOperator("20408");
        app.communication.startLocalAccess(activity, "+442071234567", null);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent call = shadowOf(app).getNextStartedActivity();
        // Skips any other started activities until the ACTION_CALL intent turns up. The assert
        // message is the latest toast, so a failure shows what went wrong.
        while (call != null && !Intent.ACTION_CALL.equals(call.getAction())) {
            call = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(ShadowToast.getTextOfLatestToast(), call);
        // The dialled URI is not the typed +442071234567: the call goes to the local access number
        // instead.
        assertEquals("tel:+318534567", call.getDataString());
    }

    @Test
    public void localAccessWithTooLowBalanceOpensBuyCredit() {
        signIn("bob", "builder42");
        // Marks the wizard done, so that bob's low balance, not the wizard, decides what happens.
        app.communication.setWizardCompleted();
        app.communication.startLocalAccess(activity, "+442071234567", null);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void incomingP2PSessionRingsAndIsRejectedAndRefusedAsBusyWhileThePhoneIs() {
        Robolectric.setupContentProvider(providers.CallLogProvider.class, CallLog.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG");
        // Starts an incoming session from Bert through the P2P singleton, which the app sees as an
        // incoming call.
        int session = P2P.getInstance().IncomingSession("+31209876543", "Bert");
        ShadowLooper.idleMainLooper();
        assertEquals(CallEventListener.P2PState.incomming, app.communication.getP2PState());
        // The last tone played must be the ringtone, and the dialog shows the name above the
        // number.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
        assertEquals("Bert\n+31209876543", shadowOf(dialog()).getMessage().toString());
        // Negative rejects the session, closing the dialog and returning the P2P state to idle.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog().isShowing());
        assertEquals(CallEventListener.P2PState.idle, app.communication.getP2PState());
        try (android.database.Cursor rows = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            rows.moveToFirst();
            // 3 is CallLog.Calls.MISSED_TYPE, so a rejected session is logged as missed.
            assertEquals(3, rows.getInt(rows.getColumnIndex(CallLog.Calls.TYPE)));
        }

        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        app.communication.startPhoneStateListener();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Puts the phone into an active call. With the phone state listener started, a new session
        // is then refused as busy and the P2P state stays idle.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper();
        int busy = P2P.getInstance().IncomingSession("+31209876543", "Bert");
        assertEquals(IP2P.CallResult.callResultBusy, P2P.getInstance().GetEndResult(busy));
        assertEquals(CallEventListener.P2PState.idle, app.communication.getP2PState());
    }

    @Test
    public void pushDialogOpensItsPageAndMarksTheMessageOpenedAndSilentPushLoadsProxies() {
        // A push with ViewType "6" and message id 12 shows a dialog titled with its Title extra.
        app.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Push_Notification")
                .putExtra("Title", "New caller ids").putExtra("Content", "Pick one").putExtra("ViewType", "6")
                .putExtra("MessageStatusId", "12").putExtra("MessageStatusCreated", "1700000000000"));
        ShadowLooper.idleMainLooper();
        assertEquals("New caller ids", shadowOf(dialog()).getTitle().toString());
        // Positive opens the page that the view type names, here CallerIdFragment, and marks
        // message 12 as Opened.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CallerIdFragment.class.getName(), activity.getCurrentFragmentName());
        assertEquals(IUserAccount.OutboxStatus.Opened, UserAccount.getInstance().GetMessageStatus(12));

        ArrayList<Proxy> proxies = new ArrayList<>();
        proxies.add(new Proxy("127.0.0.1", "vtp", 443));
        // A ViewType "50" push carrying proxies leaves VtpProxies holding exactly this one proxy.
        app.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Push_Notification_Proxies")
                .putExtra("ViewType", "50").putParcelableArrayListExtra("proxies", proxies));
        ShadowLooper.idleMainLooper();
        assertEquals(1, VtpProxies.getInstance().GetProxies().size());
        assertEquals("vtp", VtpProxies.getInstance().GetProxies().get(0).getServiceName());
    }

    @Test
    public void buyCreditFromTheTopUpTabAndThePushAnswersUnpaidAndKeepsTheBalance() {
        long balance = UserAccount.getInstance().GetBalance();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_topup);
        ShadowLooper.idleMainLooper();
        // Selecting the top-up tab opens the buy-credit dialog rather than a page.
        assertEquals(app.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle), shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Positive leads to the not-paid toast.
        assertEquals(app.getString(R.string.AppUserControl_BuyCreditNotPaid), ShadowToast.getTextOfLatestToast());

        // Reset so the next assertion can only pass on a toast raised by the broadcast.
        ShadowToast.reset();
        // A switch-to-view broadcast with ViewType "11" answers with the same not-paid result, and
        // the balance stays unchanged.
        app.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Switch_to_View").putExtra("ViewType", "11"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.AppUserControl_BuyCreditNotPaid), ShadowToast.getTextOfLatestToast());
        assertEquals(balance, UserAccount.getInstance().GetBalance());
    }

    @Test
    public void callerIdPageListsTheAccountsCallerIdsAndSetsTheChosenOne() {
        activity.showFragment(CallerIdFragment.class);
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.page_list);
        // The account has exactly one caller id, and clicking it makes it the selected one.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals("+31201234567", app.controller.getSelectedCallerId());
    }

    @Test
    public void totalChargeWithoutAPendingRowAndASessionErrorLogTheirValuesAndGoOn() {
        // Cleared so the search below sees only lines from this test.
        ShadowLog.clear();
        // TotalCharge with no pending call-log row logs its state and carries on. The session
        // error that follows logs its code and text and plays the error tone.
        app.communication.TotalCharge(7, true, 100000, 1000);
        P2P.getInstance().IncomingSession("+31209876543", "Bert");
        app.communication.IP2PSessionError(1, IP2P.SessionType.sessionTypeCall, "+31209876543", 500, "Server error");
        assertEquals(ToneGenerator.TONE_SUP_ERROR, ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
        StringBuilder log = new StringBuilder();
        ShadowLog.getLogsForTag("AppCommunicationControl").forEach(line -> log.append(line.msg).append('\n'));
        assertTrue(log.toString().contains("m_bInsertingCallLog: false, mCallLog: null"));
        assertTrue(log.toString().contains("iError=500, sErrorString=Server error"));
    }

    @Test
    public void chargedCallAsksForAReviewThatFailsQuietlyWithoutThePlayStore() {
        // Pushes a ReviewRating setting through the same ViewType "50" broadcast, so that a
        // charged call later asks for a review.
        ArrayList<JavaVoipCommonCodebaseItf.Vtp.Setting> settings = new ArrayList<>();
        settings.add(new JavaVoipCommonCodebaseItf.Vtp.Setting("ReviewRating", "4.5"));
        app.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Push_Notification_Proxies")
                .putExtra("ViewType", "50").putParcelableArrayListExtra("settings", settings));
        ShadowLooper.idleMainLooper();
        app.controller.setSelectedCallerId("+31201234567");
        // Runs five seconds of a call with a caller id selected, then calls stopCall. The review
        // request is logged, and with no Play Store under Robolectric the call still ends in Idle.
        app.communication.startCall("+442071234567", null, activity);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        app.communication.stopCall();
        ShadowLooper.idleMainLooper();
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("requestInAppReview")));
        assertEquals(CallEventListener.CallState.Idle, app.communication.getCallState());
    }
}
