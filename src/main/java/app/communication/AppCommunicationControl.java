/*
 * Connects the native VoIP engine to the Android app. It handles call, peer-to-peer,
 * phone-to-phone, SMS and local-access work. Engine callbacks update shared fields such as
 * callState, p2pState, callerNumber and postponedCallLog, and each change goes out as a broadcast
 * intent that screens listen for. User actions such as startCall, stopCall, sendSms,
 * startPhone2PhoneCall and requestLocalAccessNumber call the engine singletons under the global
 * CLock; results come back through the CallEventListener methods. The constructor subscribes
 * receivers and a telephony listener, but initialize must run before calls or callbacks, because
 * it supplies the collaborators most methods dereference. A nested UdpDisruptionWatch tracks
 * missing media packets while a call starts.
 */
package app.communication;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Dns;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.Setting;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.veldanor.history.ManagedCall;
import com.veldanor.history.ManagedClient;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.itelsophtphone.contacts.R;

import data.CallLogger;
import data.ContactEnrichment;
import data.PhoneNumber;
import data.SendSmsResult;
import dialer.DialerFragment;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import logging.DebugLog;
import logging.EnrichmentGate;
import logging.Logger;
import network.UdpProbe;
import pages.CallerIdFragment;
import pages.DiagnoseFragment;
import pages.FeedbackFragment;
import pages.LocalAccessWizardFragment;
import pages.NotificationsFragment;
import pages.RegisterFragment;
import screens.AccountingFragment;
import app.debugsettings.LoginFragment;
import telephony.CallStateCallback;
import telephony.VerificationIdGenerator;
import tracking.Breadcrumbs;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.EventTrace;
import shared.MobileVoip.MobileApplication;

/**
 * Implements CallEventListener, so the engine layer reports through the capitalised methods
 * (Charge, Connected, Ringing, End, TotalCharge, the IP2P, ILocalAccess and IPhone2PhoneControl
 * callbacks and ISmsResult). State is guarded partly by the global CLock and partly by stateLock
 * and the synchronized onP2PEvent; several getters read fields without any lock.
 */
public class AppCommunicationControl implements CallEventListener
{

    /**
     * Persistent key-value store supplied by initialize. It holds the smswarned and calleridwarned
     * flags, the UNIQUECALLID generated for each call attempt, and the persistent
     * VerificationAppIdentity.
     */
    private SettingsStore settingsStore;

    /**
     * Receives start and end notifications for every kind of call. It also receives the
     * UDP-disrupted flag raised and cleared by the disruption watch. Each end path here calls
     * onCallEnded on it.
     */
    private CallStateNotifier callStateNotifier;
    /**
     * Writes rows into the device call log. Outgoing VoIP rows come from processCallLog and
     * processPostponedCallLog, outgoing P2P rows from IP2PSessionAccepted, phone-to-phone rows
     * from IPhone2PhoneControlCallEnd, and incoming or missed rows from insertCallLog.
     */
    private CallLogger callLogger;

    /**
     * HistoryControl passed in as the SMS logger. Besides keeping SMS history, it supplies the SIM
     * and network operator codes used for local access. It is also told when the telephony state
     * returns to idle and when a local-access GSM call has ended.
     */
    private HistoryControl smsLog;

    /**
     * Paused when a VoIP call enters Dialing and resumed when an active call reaches Ended or
     * Idle. This happens in step with the EnrichmentGate block and unblock in setCurrentCallState.
     */
    private ContactEnrichment contactEnrichment;

    /**
     * Plays the busy, end and error tones, the ringing for incoming P2P sessions and the ringback
     * while an outgoing P2P session is alerting.
     */
    private TonePlayer tonePlayer;

    /**
     * Source of dialogs, toasts, permission checks, caller ids, user state and the buy-credit
     * flow. Nearly every user-facing branch goes through it, so it must be set by initialize
     * first.
     */
    private UserControl userControl;

    private CallEventListener.StateListener listener = null;

    /**
     * VoIP call state, written only by setCurrentCallState. Idle and Ended both mean no VoIP call
     * is active; the cleanup in setCurrentCallState keys on leaving any other state for one of
     * these two.
     */
    private CallState callState = CallState.Idle;

    /**
     * Set to VoIPOut when startCall succeeds and to P2PIncoming when an incoming P2P session is
     * accepted for handling. It is sent as CURRENT_CALLTYPE with every call-state and P2P
     * broadcast.
     */
    private CallType callType = CallType.None;

    /**
     * Only one of the two listeners below is created, chosen by API level: this PhoneStateListener
     * below Android 12 (S), and the TelephonyCallback in callStateListener from S on.
     * startPhoneStateListener registers whichever exists.
     */
    private PhoneStateListener phoneStateListener;
    private CallStateCallback callStateListener;
    /**
     * Context given to the constructor. It is used for resources, broadcasts, system services and
     * permission checks, and as the context that starts the GSM dial intents.
     */
    private Context context;

    /**
     * Key passed as the account identifier to every call-log insert made here.
     */
    private String appKey;

    // Reference of the current P2P session
    private int systemReference;
    // Reference of the current VoIP call
    private int callReference;

    /**
     * Monitor for p2pState. getP2PState reads under it, and onP2PEvent changes the state under it
     * while also holding the object monitor.
     */
    private final Object stateLock = new Object();

    /**
     * Current state of the P2P session machine in onP2PEvent. Only idle means no session;
     * onUserStateChanged, abortAllCalls, stopAnyCalls and isCallActive all test against idle.
     */
    private P2PState p2pState = P2PState.idle;

    /**
     * Connect time of the current VoIP call, set by Connected and cleared by processCallLog.
     * prepareCallLog uses it to date the outgoing row, and showActiveCallNotification uses it to
     * start the chronometer.
     */
    private Date callStartTime;

    /**
     * Null when no call-log row is waiting. prepareCallLog sets it, and it is cleared once
     * written.
     */
    private PostponedCallLog postponedCallLog = null;

    Timer timer = new Timer();

    /**
     * Maps the engine reference of each successfully requested SMS (boxed as Integer) to its
     * history entry. ISmsResult removes the entry by the same reference and updates its status
     * when the server answers.
     */
    private Hashtable pendingSms = new Hashtable<>();

    /**
     * Null unless startUdpDisruptionWatch received two non-zero intervals. setCurrentCallState
     * feeds it call start and stop events, and getUdpDisruptionWatch hands it out under CLock.
     */
    UdpDisruptionWatch udpWatch = null;

    /**
     * Engine reference of the running phone-to-phone call, or null. While it is non-null, a second
     * phone-to-phone start is refused and isCallActive reports true even when VoIP and P2P are
     * idle.
     */
    Integer phone2PhoneSession = null;

    /**
     * Reference of the outstanding local-access request, or null. A new request cancels it first,
     * and both result callbacks clear it.
     */
    Integer localAccessRequest = null;

    int connectionCounter = 0;

    /**
     * Number of the current or most recent call attempt. End paths clear it to an empty string, so
     * prepareCallLog has to run before setCallerInfo("", null) or the staged row loses its number.
     */
    private String callerNumber = "";

    private String callerName = "";

    /**
     * Call phase value kept for the UI; every end path resets it to 0.
     */
    private int callPhase = 0;

    /**
     * Cached symbol for the account currency, filled on first use by getCurrencySymbol.
     */
    private String currencySymbol = null;

    /**
     * Per-interval tariff text produced by Charge; end paths reset it to an empty string.
     */
    private String chargeText = "";

    /**
     * Cause stored with the last state change; setCallState passes -1, End passes the engine's
     * cause.
     */
    private int endCause;

    private String lastMessage = null;

    /**
     * Verification number dialed by startAutoVerifyCall. It is passed to verifySimNumber when the
     * telephony state returns to idle.
     */
    private String autoVerifyNumber = "";

    /**
     * Stays false until registration actually happens, so a missing READ_PHONE_STATE permission
     * leads to another attempt on the next startCall.
     */
    private boolean phoneListenerRegistered = false;

    /**
     * True while the telephony state is ringing or off-hook. An incoming P2P session that arrives
     * while it is set is ended as busy.
     */
    private boolean phoneBusy = false;

    /**
     * Persisted as smswarned. Once it is true, sendSms sends even when no caller id is selected.
     */
    private boolean smsWarned = false;

    /**
     * Persisted as calleridwarned. Once it is true, the one-time missing-caller-id warning in
     * checkCallerIdRequired is no longer shown.
     */
    private boolean callerIdWarned = false;

    private String incomingNumber;

    private String incomingName;

    /**
     * Set through setCallPending; blocks new VoIP and phone-to-phone calls.
     */
    boolean callPending;

    /**
     * Set when the local-access number is dialed through the system dialer. The next idle state
     * then reports the end of that GSM call to smsLog instead of running the auto-verify branch.
     */
    private boolean waitingForLocalCall = false;

    /**
     * Set by startAutoVerifyCall. The next idle state that is not a local-access end runs
     * verifySimNumber once and clears it.
     */
    private boolean autoVerifyActive = false;

    /**
     * Guard around a call-log insert. processCallLog and processPostponedCallLog return early
     * while it is set, so one staged row cannot be written twice by overlapping calls.
     */
    private boolean callLogInserting = false;

    /**
     * Private preferences file whose "Allowed" boolean decides whether calls without a caller id
     * are blocked in checkCallerIdRequired.
     */
    SharedPreferences anonymousCallerIdPrefs;

    /**
     * Setup-charge text produced by Charge and returned by getSetupChargeText; nothing here resets
     * it.
     */
    String setupChargeText = "";

    /**
     * Hub that owns the receivers subscribed in registerBroadcastReceivers; it is registered once
     * in the constructor.
     */
    private BroadcastHub broadcastReceiver;

    /**
     * Static; startCall stores the activity of the most recent VoIP call attempt here before its
     * checks run.
     */
    static BaseActivity objectPendingActivity;

    /**
     * Order matters. Receivers are subscribed before the hub registers, and both listener objects
     * are created before startPhoneStateListener registers the one for this API level.
     * Collaborators such as smsLog and userControl are still null here, so initialize has to run
     * before telephony callbacks arrive, because those callbacks dereference them.
     */
    public AppCommunicationControl(Context context, String appKey)
    {
        super();
        this.context = context;
        this.appKey = appKey;

        broadcastReceiver = new BroadcastHub(context);
        registerBroadcastReceivers(broadcastReceiver);
        broadcastReceiver.register();

        Logger.debug("CALLSTATE]", "[AppCommunicationControl] -> Setup CallState listeners");

        createPhoneStateListener();
        createCallStateListener();

        startPhoneStateListener();

        anonymousCallerIdPrefs = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE);
    }

    /**
     * Writes the staged outgoing row with the engine's total charge and duration; TotalCharge
     * calls it for a valid total. It returns without writing when nothing is staged or an insert
     * is underway. processPendingCallLog also writes and clears the same staged row without a
     * charge, so the charge is stored only if TotalCharge arrives while the row is still staged.
     */
    private void processPostponedCallLog(long lCharge, long iDuration)
    {
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] processPostponedCallLog()");

        if (this.postponedCallLog == null || this.callLogInserting)
        {
            DebugLog.log(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d, m_bInsertingCallLog: %b, mCallLog: %s", lCharge, iDuration, this.callLogInserting, this.postponedCallLog);
            return;
        }

        // Flag raised around the insert so that a nested processCallLog or processPostponedCallLog
        // sees it and returns instead of inserting the row again.
        this.callLogInserting = true;

        this.callLogger.insert(postponedCallLog.date,
                CallLog.Calls.OUTGOING_TYPE, appKey,
                postponedCallLog.number,
                postponedCallLog.name,
                lCharge, iDuration);
        this.postponedCallLog = null;

        this.callLogInserting = false;
    }


    /**
     * Pushes the SIM operator code known to smsLog into LocalAccess. requestLocalAccessNumber
     * calls it when smsLog reports -1, then reads the code again.
     */
    private void syncSimOperatorCode()
    {
        LocalAccess.getInstance().SetSIMImsiOperatorCode(this.smsLog.getSimOperatorCode());
    }

    /**
     * Stores the flag and broadcasts PHONE_BUSY with the boolean as an extra. Both telephony
     * listeners call it after every state change, even when the value did not change.
     */
    private void setPhoneBusy(boolean bBusy)
    {
        DebugLog.log(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(bBusy));

        EventTrace.instance.add(EventTrace.Category.Phone, bBusy ? "Phone is busy" : "Phone is not busy");
        phoneBusy = bBusy;

        Intent intent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
        intent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", bBusy);
        context.sendBroadcast(intent);
    }

    /**
     * Outgoing call-log row waiting to be written: start date, number and contact name. It is
     * created only by setPostponedCallLog.
     */
    private static class PostponedCallLog
    {
        public Date date;
        public String number;
        public String name;

        public PostponedCallLog(Date aDate, String sNumber, String sName)
        {
            super();

            date = aDate;
            number = sNumber;
            name = sName;
        }
    }

    /**
     * Starts a phone-to-phone call only when both numbers are non-empty and differ. For example,
     * callerId "123" with callbackNumber "123" does nothing. callerId becomes the phoneNumber
     * argument of startPhone2PhoneCall and callbackNumber its remoteParty.
     */
    private void callBackIfValid(Context context, String callbackNumber, String callerId)
    {
        if ((callerId != null) && (callbackNumber != null) && (callerId.length() != 0) && (callbackNumber.length() != 0))
            if (!callerId.equals(callbackNumber))
                startPhone2PhoneCall(callerId, callbackNumber);
    }

    /**
     * If the local-access wizard has not been completed, shows it in the main pane with the number
     * and name as fragment arguments. Otherwise it saves them as the running local-access number
     * and requests an access number straight away. The wizard path needs a FragmentActivity; any
     * other context only produces a log line.
     */
    private void showLocalAccessFragment(Context context, String callerId, String remoteParty)
    {
        if (!LocalAccess.getInstance().GetWizardCompleted())
        {
            try
            {
                FragmentActivity activity = (FragmentActivity) context;
                Fragment caller = new LocalAccessWizardFragment();
                Bundle args = new Bundle();
                args.putString("phonenumber", callerId);
                args.putString("name", remoteParty);

                caller.setArguments(args);

                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                // Replace whatever is in the main pane with this fragment and add the transaction to the back stack
                transaction.replace(R.id.main_pane, caller, LocalAccessWizardFragment.class.getName());

                // The back-stack entry is named after the fragment class, the same string used as
                // the fragment tag. stopActiveCall relies on that pairing when it looks up the top
                // entry by name.
                transaction.addToBackStack(LocalAccessWizardFragment.class.getName());

                // Commit the transaction
                transaction.commit();
            }
            catch (ClassCastException ex)
            {
                Logger.debug("CONTROL", "Can't get the fragment manager with this");
            }
        }
        else
        {
            storeRunningLocalAccessNumber(callerId, remoteParty);
            this.requestLocalAccessNumber(callerId);
        }
    }


    /**
     * Requests the in-app review flow. If that request succeeds, it launches the flow on the
     * current activity, or on the fallback activity when none is current. Nothing is launched when
     * both are null. The launch result is not inspected.
     */
    private void requestAppReview()
    {
        ReviewManager manager = ReviewManagerFactory.create(context);

        manager.requestReviewFlow().addOnCompleteListener(request ->
        {
            if (request.isSuccessful())
            {
                BaseActivity baseActivity = BaseActivity.current;
                if (baseActivity == null)
                {
                    baseActivity = BaseActivity.fallback;
                }

                if (baseActivity != null)
                {
                    Task<Void> flow = manager.launchReviewFlow(baseActivity, request.getResult());

                    Breadcrumbs.log("RatingActivity", "Current Activity: " + baseActivity);

                    flow.addOnCompleteListener(launch ->
                    {
                    });
                }
            }
        });
    }


    /**
     * Saves the number and name under ActiveLocalAccessNumber and ActiveLocalAccessName in the
     * activity-private preferences of the current or fallback activity. Nothing is saved when
     * neither activity exists. commit writes synchronously before returning.
     */
    private void storeRunningLocalAccessNumber(String aCallerId, String aRemoteParty)
    {
        Activity activity = BaseActivity.current;
        if (activity == null)
        {
            activity = BaseActivity.fallback;
        }

        if (activity != null)
        {
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                Logger.debug("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + aCallerId + ", name: " + aRemoteParty);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ActiveLocalAccessNumber", aCallerId);
                editor.putString("ActiveLocalAccessName", aRemoteParty);
                editor.commit();
            }
        }
    }

    /**
     * Sets the flag in memory and persists it, so the caller-id warning for SMS stays dismissed
     * after a restart.
     */
    private void markSmsWarned()
    {
        this.smsWarned = true;
        this.settingsStore.putBoolean("smswarned", this.smsWarned);
    }

    /**
     * Writes the staged outgoing row without a charge, under CLock. It runs at the end of
     * stopCall, End and onAudioDeviceStopped and on the wait-for-charge broadcast. The field
     * itself is passed, which satisfies the identity check in processCallLog. With nothing staged
     * it only logs.
     */
    private void processPendingCallLog()
    {
        if (this.postponedCallLog != null)
        {
            Logger.debug("APPCOM", "[" + this.getClass().getName() + "] waitForCharge -> mCallLog: nr: " + this.postponedCallLog.number + ", date: " + this.postponedCallLog.date.toString());

            CLock.getInstance().myLock();

            try
            {
                this.processCallLog(this.postponedCallLog);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }
        else
        {
            Logger.debug("APPCOM", "[" + this.getClass().getName() + "] waitForCharge -> mCallLog is NULL!");
        }
    }

    /**
     * Acts only while a CallActivity instance exists. On the UI thread of the current or fallback
     * activity it shows the call screen if the app is in the foreground. It then finds the
     * fragment on top of the call activity's back stack, falling back to its activeFragment. That
     * fragment runs the end-of-call UI. sFragmentTag is only logged.
     */
    private void stopActiveCall(String sFragmentTag)
    {
        Logger.debug("CONTROL", "StopActiveCall -> FragmentTag: " + sFragmentTag);

        if (CallActivity.instance != null)
        {
            BaseActivity baseActivity = BaseActivity.current;
            if (baseActivity == null)
            {
                baseActivity = BaseActivity.fallback;
            }

            try
            {
                Logger.debug("CONTROL", "App is beeing shown");
                final BaseActivity fBaseActivity = baseActivity;
                baseActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BaseFragment visibleFragment = null;
                        Class<?> visibleFragmentClass = null;

                        // The back stack is inspected only in the foreground. In the background,
                        // only activeFragment can supply the fragment.
                        boolean bApplicationIsInForeground = isAppInForeground(fBaseActivity);
                        if (bApplicationIsInForeground)
                        {
                            Logger.debug("CONTROL", "App is on foreground, show call activity");
                            if ((!(fBaseActivity instanceof CallActivity))
                                    && !BaseActivity.isCallScreenShown())
                            {
                                fBaseActivity.showCallScreen();
                            }

                            FragmentManager fm = CallActivity.instance.getSupportFragmentManager();

                            // Takes the name of the newest back-stack entry and looks the fragment
                            // up by it as a tag. A fragment added under a different tag yields
                            // null here.
                            if (fm.getBackStackEntryCount() > 0)
                            {
                                String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
                                visibleFragment = (BaseFragment) fm.findFragmentByTag(tag);
                                if (visibleFragment != null)
                                {
                                    visibleFragmentClass = visibleFragment.getClass();
                                }
                            }
                        }
                        else
                        {
                            Logger.debug("CONTROL", "App is on background, show call activity");
                        }

                        // Falls back to the fragment the call activity reports as active when the
                        // back stack gave nothing.
                        if (visibleFragment == null)
                        {
                            BaseFragment activeFragment = CallActivity.instance.activeFragment;
                            if (activeFragment != null)
                            {
                                visibleFragmentClass = activeFragment.getClass();
                                visibleFragment = activeFragment;
                            }
                        }

                        if (visibleFragment != null)
                        {
                            // Exact class comparison, so subclasses of the two fragments are not
                            // matched. Any other visible fragment leaves the call UI untouched.
                            if (visibleFragmentClass == ActiveCallDetailFragment.class)
                            {
                                ((ActiveCallDetailFragment) visibleFragment).scheduleEndCall();
                            }
                            else if (visibleFragmentClass == AccountingFragment.class)
                            {
                                ((AccountingFragment) visibleFragment).endCall();
                            }
                        }
                        else
                        {
                            // With no fragment in the background, the call is ended through
                            // CallLauncher. In the foreground, nothing further happens.
                            if (!bApplicationIsInForeground)
                            {
                                Logger.debug("CONTROL", "App is not beeing shown, just stop the call");

                                // Stop the call when the app is not in foreground
                                CallLauncher.getInstance().endCall(fBaseActivity);
                            }
                        }
                    }
                });
            }
            catch (Throwable tr)
            {
                Logger.exception("MobileVoip", "", tr);
            }
        }
    }

    /**
     * Creates a fresh UUID for each VoIP call attempt and stores it as UNIQUECALLID.
     * sendKvdmLogging attaches it, so all statistics messages of one call share the same id.
     */
    private void generateUniqueCallId()
    {
        String uniqueID = UUID.randomUUID().toString();
        this.settingsStore.putString("UNIQUECALLID", uniqueID);
    }

    /**
     * Replaces any row still staged; only the latest prepareCallLog result can be written.
     */
    private void setPostponedCallLog(Date aDate, String sNumber, String sName)
    {
        this.postponedCallLog = new PostponedCallLog(aDate, sNumber, sName);
    }


    /**
     * Only the first id produced by VerificationIdGenerator is kept. It is stored with
     * putPersistentString each time initialize runs.
     */
    private void generateVerificationAppId()
    {
        ArrayList sVerificationIds = new VerificationIdGenerator(this.context).generate();
        Logger.debug("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + (String) sVerificationIds.get(0));
        this.settingsStore.putPersistentString("VerificationAppIdentity", (String) sVerificationIds.get(0));
    }

    /**
     * Removes the foreground state and its notification from the bound service of the current or
     * fallback activity. onP2PEvent calls it whenever a P2P session returns to idle.
     */
    private void stopForegroundService()
    {
        BaseActivity baseActivity = BaseActivity.current;

        if (baseActivity == null)
        {
            baseActivity = BaseActivity.fallback;
        }

        if (baseActivity != null && baseActivity.getServiceConnection().isBound())
        {
            baseActivity.getServiceConnection().getService().stopForeground(true);
        }
    }

    /**
     * Posts the ongoing notification for a phone-to-phone call as foreground notification id 2,
     * with text "number - name". Its end action broadcasts End_CallBack, which the receiver routes
     * to endPhone2PhoneCall. The start time is null at start, so no chronometer is shown. It posts
     * nothing when the service is not bound.
     */
    private void showActiveCallNotificationWithTimer(Context context, String sCallerId, String sCallerName, Date callStartTime)
    {
        Intent endIntent = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context, CallActivity.class);
        notifyIntent.putExtra("activecall", true);

        notifyIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent;

        // Creates the PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            notifyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
        }
        else
        {
            resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            notifyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
        }

        // Below Android 8 (O) there are no channels and the empty id is ignored by the compat
        // builder.
        String channelId = "";
        NotificationCompat.Builder builder;

        // API Level 26+ requires a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelId = createCallNotificationChannel();
        }

        builder = new NotificationCompat.Builder(context, channelId);

        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp)
                .setLargeIcon(
                        BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.icon
                        )
                )
                .setContentTitle(context.getResources().getString(R.string.hello))
                .setContentText(sCallerId + " - " + sCallerName)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            builder.addAction(
                    new NotificationCompat.Action(
                            R.drawable.ic_call_end_white_48dp,
                            context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                            PendingIntent.getBroadcast(
                                    context,
                                    1,
                                    endIntent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                            )
                    )
            );
        }
        else
        {
            builder.addAction(
                    new NotificationCompat.Action(
                            R.drawable.ic_call_end_white_48dp,
                            context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                            PendingIntent.getBroadcast(
                                    context,
                                    1,
                                    endIntent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                            )
                    )
            );
        }

        // setWhen(0) hides the time until a start time is known; then the start time and a running
        // chronometer replace it.
        builder.setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0L);

        if (callStartTime != null)
        {
            builder.setWhen(callStartTime.getTime());
            builder.setUsesChronometer(true);
        }

        // Combine all of the options that have been set and return a new Notification object.
        Notification notification = builder.build();

        BaseActivity activity = BaseActivity.current;

        if (activity == null)
        {
            activity = BaseActivity.fallback;
        }

        if (activity != null && activity.getServiceConnection().isBound())
        {
            // From Android 14 a foreground service must state its type; the microphone type
            // matches an ongoing call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                activity.getServiceConnection().getService().startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            }
            else
            {
                activity.getServiceConnection().getService().startForeground(2, notification);
            }
        }
    }

    /**
     * Posts the ongoing VoIP notification as foreground notification id 1. startCall posts it
     * without a start time, and Connected posts it again with the connect time. The second post
     * replaces the first, and setOnlyAlertOnce keeps that update silent. Its end action broadcasts
     * End_Call, which the receiver routes to stopCall.
     */
    private void showActiveCallNotification(Context context, String sCallerId, Date callStartTime)
    {
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");
        Intent endIntent = new Intent("MobibleVoipApplication_Broadcast_End_Call");

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context, CallActivity.class);
        notifyIntent.putExtra("activecall", true);

        notifyIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent;

        // Creates the PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            notifyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
        }
        else
        {
            resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            notifyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
        }

        String channelId = "";
        NotificationCompat.Builder builder;

        // API Level 26+ requires a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelId = createCallNotificationChannel();
        }

        builder = new NotificationCompat.Builder(context, channelId);

        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp)
                .setLargeIcon(
                        BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.icon
                        )
                )
                .setContentTitle(context.getResources().getString(R.string.hello))
                .setContentText(sCallerId)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            builder.addAction(
                    new NotificationCompat.Action(
                            R.drawable.ic_call_end_white_48dp,
                            context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                            PendingIntent.getBroadcast(
                                    context,
                                    1,
                                    endIntent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                            )
                    )
            );
        }
        else
        {
            builder.addAction(
                    new NotificationCompat.Action(
                            R.drawable.ic_call_end_white_48dp,
                            context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                            PendingIntent.getBroadcast(
                                    context,
                                    1,
                                    endIntent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                            )
                    )
            );
        }

        builder.setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0L);

        if (callStartTime != null)
        {
            builder.setWhen(callStartTime.getTime());
            builder.setUsesChronometer(true);
        }

        try
        {
            // Combine all of the options that have been set and return a new Notification object.
            Notification notification = builder.build();

            BaseActivity activity = BaseActivity.current;

            if (activity == null)
            {
                activity = BaseActivity.fallback;
            }

            if (activity != null && activity.getServiceConnection().isBound())
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                {
                    activity.getServiceConnection().getService().startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                }
                else
                {
                    activity.getServiceConnection().getService().startForeground(1, notification);
                }
            }
            else
            {
                // Nothing is posted when no activity exists or the service is not bound; the
                // failure is only logged.
                Logger.error("APPCOM", "[" + this.getClass().getName() + "] > createActiveCallNotification() ->  Activity: " + (activity == null ? "NULL" : activity) + " or Service is not bound!");
            }
        }
        catch (Throwable tr)
        {
            Logger.exception("MobileVoip", "", tr);
        }
    }

    /**
     * Called each time a call notification is built from Android 8 on. Creating a channel whose id
     * already exists does not reset settings the user changed. Every call notification shares the
     * id call_service.
     */
    private String createCallNotificationChannel()
    {
        NotificationManager service = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "call_service";
        String channelName = "My Background Service";

        NotificationChannel notificationChannel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_NONE
        );

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        service.createNotificationChannel(notificationChannel);

        return channelId;
    }

    /**
     * Lazily maps the account currency code, case-insensitively, to a symbol. For example, "eur"
     * gives "€", while "CHF" gives an empty string. An empty result counts as unset, so for such
     * currencies the lookup runs again on every call.
     */
    private String getCurrencySymbol()
    {
        if (currencySymbol == null || currencySymbol.length() == 0)
        {
            String currency = UserAccount.getInstance().GetCurrency();
            DebugLog.log(this, "GetCurrency = %s", currency);

            if (currency.compareToIgnoreCase("EUR") == 0)
            {
                currencySymbol = "€";
            }
            else if (currency.compareToIgnoreCase("GBP") == 0)
            {
                currencySymbol = "£";
            }
            else if (currency.compareToIgnoreCase("USD") == 0)
            {
                currencySymbol = "$";
            }
            else
            {
                currencySymbol = "";
            }
        }

        return currencySymbol;
    }

    /**
     * Telephony callback for Android 12 and later. Idle clears the busy flag and tells smsLog. It
     * then either reports the end of a pending local-access GSM call or, for an auto-verify call,
     * verifies the SIM number under CLock. Ringing and off-hook mark the phone busy. Off-hook also
     * ends any VoIP or P2P call.
     */
    private void createCallStateListener()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            callStateListener = new CallStateCallback()
            {
                public void onCallStateChanged(int state)
                {
                    Logger.debug("CALLSTATE", "[CallStateListener:onCallStateChanged] state: " + state);

                    switch (state)
                    {
                        case TelephonyManager.CALL_STATE_IDLE:
                            phoneBusy = false;
                            smsLog.onPhoneIdle(true);

                            // Only one of the two follow-ups runs per idle event, and local access
                            // takes precedence over auto-verify.
                            if (waitingForLocalCall)
                            {
                                smsLog.onLocalAccessCallEnded();
                                waitingForLocalCall = false;
                            }
                            else if (autoVerifyActive)
                            {
                                Logger.debug("CALLSTATE", ">>>>>>> Auto Verify Call ended <<<<<<");
                                CLock.getInstance().myLock();

                                try
                                {
                                    userControl.verifySimNumber(autoVerifyNumber);
                                }
                                finally
                                {
                                    CLock.getInstance().myUnlock();
                                }

                                autoVerifyActive = false;
                            }

                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            phoneBusy = true;
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            phoneBusy = true;
                            // A GSM call going off-hook, answered or dialed, ends the app's own
                            // VoIP call and P2P session through stopAnyCalls.
                            stopAnyCalls();
                            break;
                    }

                    // Broadcasts the busy flag after every state change, including repeats of the
                    // same value.
                    setPhoneBusy(phoneBusy);
                }
            };
        }
    }


    /**
     * Pre-Android 12 listener with the same branches as createCallStateListener. It also logs the
     * incoming number that the platform passes with each state.
     */
    private void createPhoneStateListener()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            phoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onCallStateChanged(int state, String incomingNumber)
                {
                    Logger.debug("APPCOMCTRL]", "[PhoneStateListener:onCallStateChanged] state: " + state);
                    switch (state)
                    {
                        case TelephonyManager.CALL_STATE_IDLE:
                            phoneBusy = false;
                            smsLog.onPhoneIdle(true);

                            if (waitingForLocalCall)
                            {
                                smsLog.onLocalAccessCallEnded();
                                waitingForLocalCall = false;
                            }
                            else if (autoVerifyActive)
                            {
                                Logger.debug("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");
                                CLock.getInstance().myLock();

                                try
                                {
                                    userControl.verifySimNumber(autoVerifyNumber);
                                }
                                finally
                                {
                                    CLock.getInstance().myUnlock();
                                }

                                autoVerifyActive = false;
                            }

                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            phoneBusy = true;
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            phoneBusy = true;
                            stopAnyCalls();
                            break;
                    }

                    setPhoneBusy(phoneBusy);

                    DebugLog.log(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(phoneBusy));
                }
            };
        }
    }

    /**
     * Only call sessions are logged. Accepted calls, on this or another device, are incoming;
     * missed or rejected calls are missed. Outgoing rows are written elsewhere. The insert is
     * attempted even when the permission request below was issued.
     */
    private void insertCallLog(IP2P.SessionType sessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult)
    {
        // The current or fallback activity is needed only to request the missing permissions, with
        // request code 9; without an activity the permission is not requested.
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] insertCallLog()");
        BaseActivity activity = BaseActivity.current;
        if (activity == null)
        {
            activity = BaseActivity.fallback;
        }

        if (this.context != null
                && (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(this.context, "android.permission.WRITE_CALL_LOG") == PackageManager.PERMISSION_DENIED))
        {
            Logger.error("PERMISSION", "[" + this.getClass().getName() + "] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");

            if (activity != null)
            {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"}, 9);
            }
        }

        if (sessionType == IP2P.SessionType.sessionTypeCall)
        {
            switch (eSessionResult)
            {
                case Accepted:
                case AcceptedOtherDevice:
                    // P2P rows carry no charge or duration, so both are passed as null; the row is
                    // dated now rather than at session start.
                    this.callLogger.insert(new Date(), CallLog.Calls.INCOMING_TYPE, appKey, sOtherParty, sOtherPartyName, null, null);
                    break;
                case Missed:
                    this.callLogger.insert(new Date(), CallLog.Calls.MISSED_TYPE, appKey, sOtherParty, sOtherPartyName, null, null);
                    return;
                case Reject:
                    this.callLogger.insert(new Date(), CallLog.Calls.MISSED_TYPE, appKey, sOtherParty, sOtherPartyName, null, null);
                    return;
                default:
                    break;
            }
        }
    }


    /**
     * Reports foreground when a running process with this package's name has
     * IMPORTANCE_FOREGROUND. A null process list counts as background.
     */
    private boolean isAppInForeground(Context aContext)
    {
        ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> process = am.getRunningAppProcesses();
        if (process == null)
            return false;

        String pn = aContext.getPackageName();
        for (ActivityManager.RunningAppProcessInfo app : process)
        {
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && app.processName.equals(pn))
                return true;
        }

        return false;
    }

    /**
     * Builds one media-connection statistics message. Its keys come from string resources, and its
     * values are the given address, port, protocol, status and reason plus the stored
     * UNIQUECALLID. "Missing Call Id" is used when no call id was generated. The message is sent
     * and then released. Callers wrap it in CLock.
     */
    private void sendKvdmLogging(String sAddress, int iPort, String sProtocol, String sStatus, String sReason)
    {
        Logger.debug("APPCOMM", "SendKvdmLogging > sReason: " + sReason);
        KeyValueDataMessageBuilder kvdmlog = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));

        String callId = settingsStore.getString("UNIQUECALLID", "Missing Call Id");
        kvdmlog.Add(context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), sAddress);
        kvdmlog.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Port), iPort);
        kvdmlog.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Protocol), sProtocol);
        kvdmlog.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Status), sStatus);
        kvdmlog.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Reason), sReason);
        kvdmlog.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Platform), 3);
        kvdmlog.Add(context.getResources().getString(R.string.StatisticsBuilderKey_UniqueId), callId);

        kvdmlog.Send();
        kvdmlog.Release();
    }

    /**
     * Stages an outgoing row for the current caller. When Connected was seen, it is dated with the
     * connect time. Otherwise it is dated now and staged only if the number is non-null, so a call
     * that never connected is dated at hang-up. It has to run before the caller info is cleared,
     * or processCallLog later finds an empty number and drops the row.
     */
    private void prepareCallLog()
    {
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] > prepareCallLog() -> mCallStartTime: " + this.callStartTime);

        if (this.callStartTime != null)
        {
            this.setPostponedCallLog(this.callStartTime, this.getCallerNumber(), this.getCallerName());
        }
        else
        {
            String number = this.getCallerNumber();
            if (number != null)
            {
                this.setPostponedCallLog(new Date(), number, this.getCallerName());
            }
        }
    }

    /**
     * Writes the staged row without a charge, but only if aCallLog is still the staged object and
     * no insert is underway. A row already consumed by processPostponedCallLog is therefore not
     * written again. A staged row with an empty number is dropped. Both the staged row and
     * callStartTime are cleared in every case that passes the check.
     */
    private void processCallLog(PostponedCallLog aCallLog)
    {
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] processCallLog");

        if (this.postponedCallLog != aCallLog || this.callLogInserting)
        {
            DebugLog.log(this, "processCallLog - No Call log to insert");
            return;
        }

        this.callLogInserting = true;

        if (this.postponedCallLog != null && !this.postponedCallLog.number.isEmpty())
        {
            this.callLogger.insert(this.postponedCallLog.date,
                    CallLog.Calls.OUTGOING_TYPE, this.appKey,
                    this.postponedCallLog.number,
                    this.postponedCallLog.name, null, null);
        }
        else
        {
            Logger.debug("APPCOM", "[" + this.getClass().getName() + "] mCallLog is not valid!");
        }

        // Clearing the start time here stops the next prepareCallLog from dating a later call
        // with this call's connect time.
        this.postponedCallLog = null;
        this.callStartTime = null;

        this.callLogInserting = false;
    }

    /**
     * Needs the SendMessage permission; otherwise it returns eUnknownError. Under CLock it sends
     * to every target when a caller id is selected or the user was already warned. Each attempt is
     * logged to history, and successful requests are parked in pendingSms. The result returned
     * belongs to the last target, and an empty list keeps eUnknownError. Otherwise it records the
     * warning, sends nothing and shows the caller-id dialog.
     */
    public SendSmsResult sendSms(ArrayList callTargets, String smsBody, BaseActivity objectActivity)
    {
        DebugLog.log(this, "SendSms - Number of recipients[%d] text[%s] ", callTargets.size(), smsBody);
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] > SendSms() ->  - Number of recipients: " + callTargets.size() + " text: " + smsBody);

        if (!this.userControl.isPermitted(UserControl.Permission.SendMessage))
        {
            EventTrace.instance.add(EventTrace.Category.VCCB, "Sms not permitted");
            return SendSmsResult.eUnknownError;
        }

        SendSmsResult result = SendSmsResult.eUnknownError;

        CLock.getInstance().myLock();

        try
        {
            String callerId = this.userControl.getSelectedCallerId();
            // && binds tighter than ||, so this reads (caller id non-null and non-empty) or
            // already warned. With no caller id, a first attempt only warns, and a second attempt
            // sends.
            if (callerId != null && !callerId.contentEquals("") || this.smsWarned)
            {
                for (Object target : callTargets)
                {
                    // Each element must be a CallTarget; anything else throws ClassCastException
                    // inside the locked block, and the finally still unlocks.
                    CallTarget contact = (CallTarget) target;
                    DebugLog.log(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.phoneNumber, contact.name, smsBody);
                    EventTrace.instance.add(EventTrace.Category.User, String.format(Locale.US, "SendSms to %s (%s): %s", contact.phoneNumber, contact.name, smsBody));

                    // One-element out array through which the engine returns the reference later
                    // echoed by ISmsResult.
                    int[] vccbSystemReference = {0};
                    Logger.debug("APPCOM", "[" + this.getClass().getName() + "] > SendSms() -> nummer: " + contact.phoneNumber + " text: " + smsBody);
                    result = SendSmsResult.fromInt(ManagedClient.sendSms(Sms.getInstance(), vccbSystemReference, contact.phoneNumber, smsBody));

                    History.SmsEntry historySms = new History.SmsEntry(new PhoneNumber(contact.phoneNumber),
                            new Date(),
                            smsBody,
                            (result == SendSmsResult.eNoError) ? History.SmsEntry.Status.sendRequestSuccess : History.SmsEntry.Status.sendRequestFailed,
                            History.SmsEntry.Direction.outgoing);

                    // Log the sms even when unsuccessful
                    this.smsLog.addSms(historySms);

                    // If successful, keep it pending until the server responds
                    if (result == SendSmsResult.eNoError)
                    {
                        this.pendingSms.put(vccbSystemReference[0], historySms);
                    }
                    else
                    {
                        EventTrace.instance.add(EventTrace.Category.VCCB, String.format(Locale.US, "Sms send error %s", result.toString()));
                    }
                }
            }
            else
            {
                this.markSmsWarned();
                // Select Now broadcasts CALLERID_REQUESTED. Later opens a second dialog whose OK
                // broadcasts SEND_SMS_NO_CALLERID.
                this.userControl.showDialog(this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle), this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS), new UserControl.BasicDialog.Button(this.context.getResources().getString(R.string.Global_ButtonTextSelectNow), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                        context.sendBroadcast(intent);
                    }
                }), new UserControl.BasicDialog.Button(this.context.getResources().getString(R.string.Global_ButtonTextLater), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The click runs later, outside sendSms, so it takes CLock itself before
                        // reading the user name for the message.
                        CLock.getInstance().myLock();
                        try
                        {
                            AppCommunicationControl.this.userControl.showDialog(context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle), String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), userControl.getUserInfo().sUserName), new UserControl.BasicDialog.Button(context.getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
                                    context.sendBroadcast(intent);
                                }
                            }), null);
                        }
                        finally
                        {
                            CLock.getInstance().myUnlock();
                        }
                    }
                }));
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return result;
    }

    /**
     * Must run once after construction and before any call, SMS or engine callback, because most
     * methods dereference the collaborators set here. It reloads both persisted warning flags, so
     * a warning dismissed in an earlier run stays dismissed. It then regenerates the verification
     * identity.
     */
    public void initialize(TonePlayer aTonePlayer,
                           UserControl aUserControl, CallStateNotifier aCallStateNotifier,
                           CallLogger aCallLogger, SettingsStore aSettingsStore,
                           HistoryControl aSmsLogger,
                           HistoryControl aBackCallLogger,
                           HistoryControl aBackCallSmsLogger,
                           ContactEnrichment aEnrichment,
                           FeatureConfig aFeatureConfig)
    {
        this.tonePlayer = aTonePlayer;
        this.callStateNotifier = aCallStateNotifier;
        this.callLogger = aCallLogger;
        this.userControl = aUserControl;
        this.settingsStore = aSettingsStore;
        this.smsLog = aSmsLogger;
        this.contactEnrichment = aEnrichment;

        this.smsWarned = aSettingsStore.getBoolean("smswarned", false);

        this.callerIdWarned = this.settingsStore.getBoolean("calleridwarned", false);
        // Create and insert random AppIdentity
        generateVerificationAppId();
    }


    /**
     * Subscribes handlers for the app-internal actions: starting a call without a caller id, the
     * two notification end actions, push notifications (dialog, proxy update, test start and view
     * switch) and waiting for the charge. The constructor calls it before the hub is registered.
     */
    public void registerBroadcastReceivers(BroadcastSubscription filter)
    {
        filter.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // Sent by the Later button in checkCallerIdRequired. A missing CallType extra
                // falls back to the VoIP call type.
                int callType = intent.getIntExtra("CallType", R.id.fab_voip_type);
                String phoneNumber = intent.getStringExtra("PhoneNumber");
                String contactName = intent.getStringExtra("ContactName");

                CallLauncher.getInstance().startCall("Dialer", callType, phoneNumber, contactName, BaseActivity.current);
            }
        });

        // End action of the VoIP notification built in showActiveCallNotification.
        filter.subscribe("MobibleVoipApplication_Broadcast_End_Call", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                Logger.debug("APPCOM", "[" + this.getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");
                AppCommunicationControl.this.stopCall();
            }
        });

        // End action of the phone-to-phone notification built in
        // showActiveCallNotificationWithTimer.
        filter.subscribe("MobibleVoipApplication_Broadcast_End_CallBack", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                AppCommunicationControl.this.endPhone2PhoneCall();
            }
        });

        // Push notification received while in an activity
        filter.subscribe("MobibleVoipApplication_Broadcast_Push_Notification", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");

                showPushNotificationDialog(intent);
            }
        });

        // Silent push notification with proxy updates
        filter.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");

                // The analytics event is sent only when the application instance exists; the proxy
                // update runs either way.
                MobileApplication application = MobileApplication.instance;
                if (application != null)
                {
                    application
                            .getAnalytics()
                            .sendEvent(context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
                                    1L);
                }
                handleSilentPush(intent);
            }
        });

        // Silent push notification to start a call quality test
        filter.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // Only logged; no test is started here.
                Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");
            }
        });

        // Switch to a fragment
        filter.subscribe("MobibleVoipApplication_Broadcast_Switch_to_View", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // ViewType arrives as the decimal string of an enum value. A missing extra keeps
                // Unknown, which reaches the default branch and opens the notifications screen.
                String sViewTypeExtra = intent.getStringExtra("ViewType");

                PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

                Logger.debug("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + sViewTypeExtra);

                if (sViewTypeExtra != null)
                {
                    eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewTypeExtra));
                }

                switch (eViewType)
                {
                    case Login:
                        BaseActivity.current.showFragment(LoginFragment.class, null, null, "Log In", null);
                        return;
                    case Register:
                        BaseActivity.current.showFragment(RegisterFragment.class, null, null, "Register", null);
                        return;
                    // TopUp and BuyCredit need a logged-on user; otherwise the login screen is
                    // shown instead.
                    case TopUp:
                        if (userControl.getUserState() != IUserAccount.UserState.LoggedOn)
                        {
                            BaseActivity.current.showFragment(LoginFragment.class, null, null, "Log In", null);
                            return;
                        }
                        BaseActivity.current.navigateTo(R.id.nav_topup, null);
                        return;
                    case Feedback:
                        BaseActivity.current.showFragment(FeedbackFragment.class, null, null, "Feedback", null);
                        return;
                    case Diagnose:
                        BaseActivity.current.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
                        return;
                    case CallerId:
                        BaseActivity.current.showFragment(CallerIdFragment.class, null, null, "CallerID", null);
                        return;
                    case Notibox:
                        BaseActivity.current.showFragment(NotificationsFragment.class, null, null, "Notifications", null);
                        return;
                    case Contacts:
                        BaseActivity.current.navigateTo(R.id.nav_contacts, null);
                        return;
                    case Dialpad:
                        BaseActivity.current.showFragment(DialerFragment.class, null, null, "Dialer", null);
                        return;
                    case History:
                        BaseActivity.current.navigateTo(R.id.nav_history, null);
                        return;
                    case BuyCredit:
                        if (userControl.getUserState() != IUserAccount.UserState.LoggedOn)
                        {
                            BaseActivity.current.showFragment(LoginFragment.class, null, null, "Log In", null);
                            return;
                        }
                        // The buy-credit flow opens only when its feature flag is on; it runs
                        // under CLock, with debug enter and leave logging around it.
                        if (MobileApplication.instance.features.isEnabled(FeatureConfig.Feature.buy_credit))
                        {
                            CLock.getInstance().myLock();
                            DebugLog.enter();

                            try
                            {
                                userControl.openBuyCredit();
                            }
                            finally
                            {
                                DebugLog.leave();
                                CLock.getInstance().myUnlock();
                            }
                        }
                        return;
                    // Url needs no screen switch here and returns at once.
                    case Url:
                        return;
                    default:
                        Logger.debug("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
                        BaseActivity.current.showFragment(NotificationsFragment.class, null, null, "Notifications", null);
                        return;
                }
            }
        });

        // If the user is waiting for the charge of the ended call
        filter.subscribe("MobibleVoipApplication_Broadcast_Wait_For_Charge", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                Logger.debug("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");

                processPendingCallLog();
            }
        });
    }


    /**
     * A user state change ends any P2P session in progress. The reset event is sent only when the
     * machine is not idle, and each non-idle state maps reset back to idle.
     */
    @Override
    public void onUserStateChanged()
    {
        if (this.p2pState != P2PState.idle)
        {
            this.onP2PEvent(new P2PResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
        }
    }


    /**
     * Shorthand for state changes that carry no engine end cause; -1 is stored as the cause.
     */
    public void setCallState(CallState newState)
    {
        setCurrentCallState(newState, -1);
    }


    /**
     * The engine reports the tariff per interval and the setup charge in millionths of the
     * currency unit, because formatCharge divides by 1E06. For example, lTariff 25000 becomes
     * 0.025. Both texts are cached for the getters and broadcast with the CHARGE action.
     */
    @Override
    public void Charge(int systemReference, long lSetupCharge, long lTariff, int iTariffInterval)
    {
        DebugLog.log(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", systemReference, lSetupCharge, lTariff, iTariffInterval);

        EventTrace.instance.add(EventTrace.Category.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));

        this.chargeText = this.formatCharge(lTariff, iTariffInterval);
        this.setupChargeText = this.formatSetupCharge(lSetupCharge);

        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
        intent.putExtra("solredor.MobileVoip.Value.CHARGE", this.chargeText);
        intent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", this.setupChargeText);
        this.context.sendBroadcast(intent);
    }


    @Override
    public void Connected(int iSystemReference)
    {
        DebugLog.log(this, "Connected - iSystemReference=%d", iSystemReference);
        EventTrace.instance.add(EventTrace.Category.VCCB, "Call connected");

        // Set before the state broadcast, so prepareCallLog and the re-posted notification use
        // the connect time.
        callStartTime = new Date();
        setCallState(CallState.Connected);
        // Posts the VoIP notification again under the same id, now with the connect time, so the
        // chronometer starts counting from connection.
        showActiveCallNotification(context, callerNumber, callStartTime);
    }


    @Override
    public void IChargeInfoFailed(int iSystemReference)
    {
    }


    @Override
    public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
    {
    }


    public void setWizardCompleted()
    {
        CLock.getInstance().myLock();
        LocalAccess.getInstance().SetWizardCompleted();
        CLock.getInstance().myUnlock();
    }


    /**
     * Every VoIP state change passes through here. Leaving a state other than Ended or Idle for
     * Ended or Idle unblocks enrichment, stops the UDP watch and ends the call UI. Entering
     * Dialing from another state blocks enrichment and starts the watch. Ended followed by Idle
     * counts as one exit, so stopCall's two transitions trigger the cleanup once. The new state
     * and cause are then stored and broadcast.
     */
    public void setCurrentCallState(CallState eCurrentCallState, int eEndCause)
    {
        DebugLog.log(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", this.callState, eCurrentCallState, eEndCause);
        Logger.debug("MobileVoip", String.format(Locale.US, "Call is %s (%d)", eCurrentCallState, eEndCause));
        EventTrace.instance.add(EventTrace.Category.VoipOut, "Call is " + eCurrentCallState.toString());

        // The global in-progress flag is true only for Dialing, Ringing and Connected.
        if (eCurrentCallState == CallState.Dialing || eCurrentCallState == CallState.Ringing || eCurrentCallState == CallState.Connected)
        {
            BaseActivity.setCallInProgress(true);
        }
        else
        {
            BaseActivity.setCallInProgress(false);
        }

        if (eCurrentCallState == CallState.Ended || eCurrentCallState == CallState.Idle)
        {
            if (this.callState != CallState.Ended && this.callState != CallState.Idle)
            {
                EnrichmentGate.getInstance().unblock();
                EventTrace.instance.add(EventTrace.Category.Connectivity, "Unblock Contact Enrichment ");
                this.contactEnrichment.resume();

                if (this.udpWatch != null)
                {
                    this.udpWatch.onCallStopped();
                }
                // The call was active and is now ended or idle, so stop the active call
                Logger.debug("CONTROLER", "[" + this.getClass().getName() + "] > setCurrentCallState() > state: " + eCurrentCallState + " -> Stop active call");
                this.stopActiveCall(ActiveCallDetailFragment.class.getName());
            }
        }

        if (this.callState != CallState.Dialing && eCurrentCallState == CallState.Dialing)
        {
            // Contact enrichment is blocked while a call is being set up, with the argument 5
            // passed to the gate, and paused until the call ends.
            EnrichmentGate.getInstance().block(5);
            EventTrace.instance.add(EventTrace.Category.Connectivity, "Block Contact Enrichment ");
            this.contactEnrichment.pause();

            if (this.udpWatch != null)
            {
                this.udpWatch.onCallStarted();
            }
        }

        // Stored only after both comparisons above, which need the previous state.
        this.callState = eCurrentCallState;
        this.endCause = eEndCause;

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", eCurrentCallState.getValue());
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", callerNumber);
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", this.getCallType().getValue());
        DebugLog.log(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        this.context.sendBroadcast(intent);
    }

    public void setOwnNumber(String sOwnNumber)
    {
        CLock.getInstance().myLock();
        LocalAccess.getInstance().SetOwnNumber(sOwnNumber);
        CLock.getInstance().myUnlock();
    }


    public void setCallType(CallType aType)
    {
        this.callType = aType;
    }


    /**
     * Engine report that a VoIP call ended. The row is staged first, while the caller number is
     * still set. The caller info is then cleared, a busy tone plays for cause 2 and an end tone
     * otherwise, and the cause is mapped to a label and an optional message. Analytics and
     * statistics follow, then the state becomes Ended and listeners are notified. Last, any row
     * still staged is written.
     */
    @Override
    public void End(int iSystemReference, int iEndCause, String sInfo)
    {
        DebugLog.log(this, "End - iSystemReference=%d, iEndCause=%d, sInfo='%s'", iSystemReference, iEndCause, sInfo);

        this.prepareCallLog();

        String reason = null;

        this.setCallerInfo("", null);
        this.setCallPhase(0);

        EventTrace.instance.add(EventTrace.Category.VCCB, "Call end, cause=" + iEndCause);
        this.chargeText = "";

        if (iEndCause == 2)
        {
            this.tonePlayer.playBusyTone();
        }
        else
        {
            this.tonePlayer.playEndTone();
        }

        String endCause;

        // Each known cause yields a label such as "NoAnswer (3)" and, for most, a localized
        // message. Causes missing from this list, for example 6, get "Unknown (6)" and no message.
        switch (iEndCause)
        {
            case 1:
                endCause = "Normal (" + iEndCause + ")";
                break;
            case 2:
                endCause = "Busy (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                break;
            case 3:
                endCause = "NoAnswer (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                break;
            case 4:
                endCause = "SystemFailure (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 5:
                endCause = "ExternalProtocolCause (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 7:
                endCause = "BalanceTooLow (" + iEndCause + ")";
                // For cause 7 the buy-credit UI is tried first; the text message is used only when
                // showBuyCredit returns false.
                if (!this.userControl.showBuyCredit())
                {
                    reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
                }
                break;
            case 8:
            case 9:
                endCause = "InvalidNumber (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                break;
            case 10:
                endCause = "ServiceNotAllowdForThisLabel (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 11:
                endCause = "SIP_Unauthorized (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
                break;
            case 12:
                endCause = "SIP_PaymentRequired (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
                break;
            case 13:
                endCause = "SIP_Unspecified_Error (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
                break;
            case 16:
                endCause = "Timeout (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 17:
                endCause = "NetworkFailure (" + iEndCause + ")";
                reason = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            default:
                endCause = "Unknown (" + iEndCause + ")";
                break;
        }


        // No message is shown for normal ends, unknown causes, or a low balance that the
        // buy-credit UI handled.
        if (reason != null)
        {
            this.userControl.showMessage(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed)), reason, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        if (MobileApplication.instance != null)
        {
            String sEventLabel;
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Only cause 4 labels its analytics event with the device manufacturer and model;
            // every other cause uses the total-clicks label.
            if (iEndCause == 4)
                sEventLabel = "Device: " + manufacturer.toUpperCase() + " " + model;
            else sEventLabel = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);

            MobileApplication.instance
                    .getAnalytics()
                    .sendEvent(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCause,
                            sEventLabel,
                            1L);

            MobileApplication.instance
                    .getAnalytics()
                    .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCause);

            DebugLog.log(this, "End -> sEndCause = %s, sEventLabel = %s", endCause, sEventLabel);
            EventTrace.instance.add(EventTrace.Category.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", endCause.toString(), sEventLabel.toString()));
        }

        Breadcrumbs.log("CallEnded", "[End] Call ended -> sEndCause: " + endCause + ", Reason: " + reason);

        CLock.getInstance().myLock();
        this.sendKvdmLogging("", 0, "Call", "Call Ended", "Remote call ended -> sEndCause: " + endCause + ", Reason: " + sInfo);
        CLock.getInstance().myUnlock();

        // Ended triggers the active-call cleanup in setCurrentCallState only if the call was still
        // active. A call already ended through stopCall skips it.
        this.setCurrentCallState(CallState.Ended, iEndCause);
        this.callStateNotifier.onCallEnded();

        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] End() > Remote Call is ended -> waitForCharge()");
        this.processPendingCallLog();
    }


    public void setCallPhase(int iCallPhase)
    {
        this.callPhase = iCallPhase;
    }

    /**
     * Shows a server push as a dialog. If the notifications screen is open, it instead forwards
     * the extras to that screen with Hide set to true. It first cancels system notification 112.
     * The title falls back to Subject, and the button text to "OK". Confirming marks the message
     * opened, sends analytics and rebroadcasts the extras as Switch_to_View; cancelling only sends
     * analytics.
     */
    public void showPushNotificationDialog(Intent intent)
    {
        String sTitle = intent.getStringExtra("Title");
        String sContent = intent.getStringExtra("Content");
        String sButtonText = intent.getStringExtra("Button");

        // values are sent as String from the server
        String sViewTypeExtra = intent.getStringExtra("ViewType");

        PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

        String sMessageStatusId = intent.getStringExtra("MessageStatusId");
        String sMessageStatusCreated = intent.getStringExtra("MessageStatusCreated");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(112);

        if (sTitle == null || sTitle.isEmpty())
        {
            sTitle = intent.getStringExtra("Subject");
        }

        if (sButtonText == null || sButtonText.isEmpty())
        {
            sButtonText = "OK";
        }

        if (sViewTypeExtra != null)
        {
            eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewTypeExtra));
        }

        int updateNotiboxId = 0;
        long notiboxMessageCreatedTimestamp;
        // The message id is parsed before the timestamp. A MessageStatusId of "42" with no
        // MessageStatusCreated therefore keeps id 42 and falls back to timestamp 0. A bad id keeps
        // 0, and nothing is updated later.
        try
        {
            updateNotiboxId = Integer.parseInt(sMessageStatusId);
            notiboxMessageCreatedTimestamp = Long.parseLong(sMessageStatusCreated);
        }
        catch (Throwable e)
        {
            Logger.warning("APPCOM", "Failed to convert message status info, error: ", e);
            notiboxMessageCreatedTimestamp = 0L;
        }
        // Final copies so the dialog's click listener can capture them.
        final int finalUpdateNotiboxId = updateNotiboxId;
        final long finalNotiboxMessageCreatedTimestamp = notiboxMessageCreatedTimestamp;

        // prevent login/register and top-up views when they are not applicable
        switch (eViewType)
        {
            // Login and register pushes are dropped for a logged-on user, and top-up pushes when
            // the top-up feature is off.
            case Login:
            case Register:
                if (this.userControl.getUserState() == IUserAccount.UserState.LoggedOn)
                {
                    Logger.debug("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
                    return;
                }
                break;
            case TopUp:
                boolean isTopUpAllowed = MobileApplication.instance.features.isEnabled(FeatureConfig.Feature.show_mobile_top_up);
                if (!isTopUpAllowed)
                {
                    Logger.debug("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
                    return;
                }
                break;
            default:
                break;
        }

        BaseActivity baseActivity = BaseActivity.current;
        if (baseActivity == null)
        {
            baseActivity = BaseActivity.fallback;
        }

        Logger.debug("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle.replace("%", "%%") + ", sButtonText: " + sButtonText + ", sContent: " + sContent.replace("%", "%%") + ", eViewType: " + eViewType + " <<<");

        if (baseActivity != null && MobileApplication.instance != null)
        {
            String appDialog;
            try
            {
                appDialog = baseActivity.getCurrentFragmentName();
                Logger.debug("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + appDialog);
                // The current fragment name is compared with the notifications fragment's class
                // name.
                if (appDialog.contentEquals(NotificationsFragment.class.getName()))
                {
                    Intent hideEmptyList = new Intent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List");

                    // Hide is added to the received intent itself, and then all of its extras are
                    // copied onto the forwarding broadcast.
                    intent.putExtra("Hide", true);
                    hideEmptyList.putExtras(intent);

                    context.sendBroadcast(hideEmptyList);

                    return;
                }
            }
            catch (Exception e)
            {
                Logger.error("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + e.getMessage());
            }
        }

        userControl.showDialog(sTitle, sContent,
                new UserControl.BasicDialog.Button(sButtonText,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (MobileApplication.instance != null)
                                {
                                    // The opened status is reported only for a parsed id above 0.
                                    if (finalUpdateNotiboxId > 0)
                                    {
                                        NotiboxMessage messageToUpdate = new NotiboxMessage(
                                                finalNotiboxMessageCreatedTimestamp,
                                                finalUpdateNotiboxId,
                                                "",
                                                System.currentTimeMillis(),
                                                IUserAccount.OutboxStatus.New.getId(),
                                                "");

                                        MobileApplication.instance.accountControl.updateMessageStatus(messageToUpdate, IUserAccount.OutboxStatus.Opened);
                                    }

                                    MobileApplication.instance.getAnalytics()
                                            .sendEvent(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
                                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                    1L);

                                    MobileApplication.instance.getAnalytics()
                                            .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened));
                                }

                                // Reuses the push extras, including ViewType, so the
                                // Switch_to_View receiver opens the screen the push named.
                                Intent openViewintent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
                                openViewintent.putExtras(intent);

                                context.sendBroadcast(openViewintent);
                            }
                        }),

                new UserControl.BasicDialog.Button(context.getResources().getString(R.string.Global_ButtonTextCancel),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                MobileApplication application = MobileApplication.instance;
                                if (application != null)
                                {
                                    application
                                            .getAnalytics()
                                            .sendEvent(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
                                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                    1L);

                                    MobileApplication.instance
                                            .getAnalytics()
                                            .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored));
                                }
                            }
                        }
                )
        );
    }

    /**
     * Handles a failed audio device. Under CLock it tells the engine about the VoIP call, clears
     * the call fields and goes straight to Idle rather than through Ended. That transition still
     * runs the active-call cleanup. prepareCallLog is not called here, so processPendingCallLog
     * writes only a row staged earlier.
     */
    public void onAudioDeviceStopped(String reason)
    {
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] > AudioDeviceStopped() -> error: " + reason);
        CLock.getInstance().myLock();
        try
        {
            EventTrace.instance.add(EventTrace.Category.VoipOut, "Audio Device stoppped, error: " + reason);
            CallControl.getInstance().AudioDeviceStopped(this.callReference, reason);

            this.chargeText = "";

            this.setCallerInfo("", null);
            this.setCallPhase(0);
            this.setCallState(CallState.Idle);
            this.callStateNotifier.onCallEnded();
            this.tonePlayer.playEndTone();

            Logger.debug("APPCOM", "[" + this.getClass().getName() + "] AudioDeviceStopped() > waitForCharge()");
            this.processPendingCallLog();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Maps the failure of a local-access request to a toast. LowBalance opens the buy-credit UI
     * with no toast, and results without a case show nothing. The request reference is cleared
     * first in every case.
     */
    @Override
    public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription)
    {
        DebugLog.log(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", iSystemReference, eLocalAccessResult.toString(), sLocalAccessResultDescription);
        String message = null;
        this.localAccessRequest = null;

        switch (eLocalAccessResult)
        {
            case ServiceNotAllowdForThisLabel:
                message = this.context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
                break;
            case AllGeoNumbersInUseForThisSource:
                message = this.context.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
                break;
            case GeoCallServerNotAvailable:
            case GeoCallServerRespTimeout:
            case LoginFailed:
            case QueryServerTimeout:
            case Unspecified:
            case DecodeError:
            case DecodeErrorFromQs:
            case EncodeErrorToQs:
            case MissingIE:
            case MissingMessageType:
            case NoQueryServerAvailable:
            case Unknown:
            case UnsupportedMessageType:
                message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case MaxFreeCallsReached:
            case MaxTariffReached:
            case NotFree:
            case Blocked:
            case ConditionRed:
                message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case DestinationNotSupported:
                message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
                break;
            case GeoNumberNotRecognized:
            case InvalidNumber:
                message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
                break;
            case NoGeoNumberForThisArea:
                message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
                break;
            case LowBalance:
                this.userControl.showBuyCredit();
                break;
            default:
                break;
        }

        if (message != null)
        {
            this.userControl.showToast(message, Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Dials the returned access number through the system dialer with ACTION_CALL and sets
     * waitingForLocalCall, so the next idle telephony state reports the GSM call's end. Without
     * CALL_PHONE it asks for the permission (request code 7) and drops this number; a new request
     * is needed afterwards. If no activity handles the intent, a short toast is shown.
     */
    @Override
    public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
    {
        DebugLog.log(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
        EventTrace.instance.add(EventTrace.Category.Phone, String.format(Locale.US, "Action call %s", sLocalAccessNumberToUse));
        this.localAccessRequest = null;

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sLocalAccessNumberToUse)));

        if (BaseActivity.canResolve(this.context, intent))
        {
            try
            {
                if (this.context != null && ContextCompat.checkSelfPermission(this.context, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_DENIED)
                {
                    Logger.error("PERMISSION", "[" + this.getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");
                    ActivityCompat.requestPermissions(BaseActivity.current, new String[]{"android.permission.CALL_PHONE"}, 7);
                    return;
                }

                this.waitingForLocalCall = true;
                this.context.startActivity(intent);
            }
            catch (ActivityNotFoundException ignored)
            {
                this.userControl.showToast(this.context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
            return;
        }

        this.userControl.showToast(this.context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
    }

    /**
     * Statistics for a finished P2P session; only call sessions with a result that has a case
     * produce a call-log row.
     */
    @Override
    public void IP2PCallStatistics(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult)
    {
        DebugLog.log(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", eSessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());
        EventTrace.instance.add(EventTrace.Category.VCCB, "IP2PCallStatistics");
        insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
    }

    /**
     * Shows the session information as a toast when it is non-empty. "busy", in any letter case,
     * plays the busy tone, and anything else the end tone. The ended event returns every non-idle
     * P2P state to idle.
     */
    @Override
    public void IP2PEndSession(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, IP2P.SessionResult eSessionResult, String sInformation)
    {
        DebugLog.log(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
        EventTrace.instance.add(EventTrace.Category.VCCB, "IP2PEndSession");

        if (sInformation.compareTo("") != 0)
        {
            this.userControl.showToast(sInformation, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        if (sInformation.equalsIgnoreCase("busy"))
        {
            this.tonePlayer.playBusyTone();
        }
        else
        {
            this.tonePlayer.playEndTone();
        }

        this.systemReference = iSystemReference;
        this.onP2PEvent(new P2PSessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.ended));
    }


    /**
     * Replaces the disruption watch. A zero in either interval leaves no watch at all. The
     * intervals are Timer delays in milliseconds. For example, (3000, 8000) raises the disruption
     * flag if no packet arrives within 3 s of the call reaching Dialing, and clears it again after
     * another 8 s or on the next packet.
     */
    public void startUdpDisruptionWatch(int iFirstInterval, int iSecondInterval)
    {
        CLock.getInstance().myLock();
        try
        {
            // The old watch is fed a packet before it is dropped. This cancels any armed timeout
            // and, if the disruption flag was raised, clears it; its timer thread then ends.
            if (this.udpWatch != null)
            {
                this.udpWatch.onPacketReceived();
                this.udpWatch.timer.cancel();
                this.udpWatch = null;
            }

            if (iFirstInterval != 0 && iSecondInterval != 0)
            {
                this.udpWatch = new UdpDisruptionWatch(iFirstInterval, iSecondInterval);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Asks the SMS engine how the text splits into parts and copies the four counts from the
     * one-element out arrays into result.
     */
    public void querySmsInfo(String data, int reference, CallEventListener.SmsInfo result)
    {
        int[] characters = new int[1];
        int[] parts = new int[1];
        int[] charactersPerPart = new int[1];
        int[] charactersLeft = new int[1];
        Sms.getInstance().SmsInfo(data, characters, parts, charactersPerPart, charactersLeft);
        result.characters = characters[0];
        result.parts = parts[0];
        result.charactersPerPart = charactersPerPart[0];
        result.charactersLeft = charactersLeft[0];
    }


    // Watches for UDP disruptions during a call and notifies the call state notifier
    private class UdpDisruptionWatch implements CallEventListener.DisruptionWatch
    {
        /**
         * Current state, starting as Stable. Each event replaces it with the state returned by the
         * matching method. Event methods hold the timer's monitor, and advanceState is called from
         * a timer task that already holds it, so events and timeouts never interleave.
         */
        DisruptionState state = new StableState();
        /**
         * Each watch owns its own Timer thread. Its monitor serializes events, and
         * startUdpDisruptionWatch cancels it when the watch is replaced.
         */
        private final Timer timer = new Timer();
        /**
         * The most recently armed task. A firing task acts only if it is still this one, so a task
         * cancelled while already running does nothing.
         */
        private TimerTask timerTask = null;
        private int firstInterval;
        private int secondInterval;

        UdpDisruptionWatch(int iFirstInterval, int iSecondInterval)
        {
            firstInterval = iFirstInterval;
            secondInterval = iSecondInterval;
        }

        /**
         * Called only from a firing timer task that holds the timer's monitor and is still the
         * armed task.
         */
        private void advanceState()
        {
            state = state.timeout();
        }

        private void onDisruptionStarted()
        {
            Logger.debug("MV", "** UDP DISRUPTION STARTED **");
            AppCommunicationControl.this.callStateNotifier.setUdpDisrupted(true);
        }

        /**
         * Arms a one-shot timeout of delay milliseconds and records it as the current task. The
         * previous task is not cancelled here. Callers reach it either with nothing armed or, in
         * DisruptedState.timeout, from inside the task that just fired.
         */
        private void scheduleTimeout(int delay)
        {
            synchronized (timer)
            {
                timerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        synchronized (timer)
                        {
                            // Identity check that discards a timeout superseded by cancelTimeout
                            // or by a newer schedule.
                            if (timerTask == this)
                            {
                                advanceState();
                            }
                        }
                    }
                };

                timer.schedule(timerTask, delay);
            }
        }

        private void onDisruptionStopped()
        {
            Logger.debug("MV", "## UDP DISRUPTION STOPPED ##");
            AppCommunicationControl.this.callStateNotifier.setUdpDisrupted(false);
        }

        /**
         * Cancels the armed timeout, if any, and forgets it so that a task already running fails
         * its identity check.
         */
        private void cancelTimeout()
        {
            synchronized (timer)
            {
                if (timerTask != null)
                {
                    timerTask.cancel();
                }
                timerTask = null;
            }
        }

        @Override
        public int getFirstInterval()
        {
            return firstInterval;
        }

        @Override
        public int getSecondInterval()
        {
            return secondInterval;
        }

        /**
         * A packet during Disrupted or Recovering cancels the timer and returns to Stable. In
         * Stable and Paused it changes nothing, so once a packet has arrived no further gap is
         * timed until the next call start.
         */
        public void onPacketReceived()
        {
            synchronized (timer)
            {
                state = state.packetReceived();
            }
        }

        /**
         * Resets the UDP probe before the transition. Stopping from any state ends in Stable,
         * clearing the flag if it was raised.
         */
        public void onCallStopped()
        {
            UdpProbe.getInstance().reset();

            synchronized (timer)
            {
                state = state.callStopped();
            }
        }

        /**
         * Valid only in Stable. The other states throw IllegalStateException, which propagates out
         * of setCurrentCallState when a call reaches Dialing.
         */
        public void onCallStarted()
        {
            synchronized (timer)
            {
                state = state.callStarted();
            }
        }

        /**
         * No timer runs in this state. A callStopped leaves it Stable, since a packet or a watch
         * started during the call can bring it here first; a timeout throws
         * IllegalStateException, so it must not reach a watch that is Stable.
         */
        private class StableState implements DisruptionState
        {
            @Override
            public DisruptionState packetReceived()
            {
                return this;
            }

            /**
             * Arms the first interval and moves to the waiting state named Disrupted. The flag is
             * not raised until that interval passes without a packet.
             */
            @Override
            public DisruptionState callStarted()
            {
                scheduleTimeout(firstInterval);
                return new DisruptedState();
            }

            @Override
            public DisruptionState callStopped()
            {
                return this;
            }

            @Override
            public DisruptionState timeout()
            {
                throw new IllegalStateException();
            }
        }

        /**
         * Reached when the second interval ends with no packet. The flag has been cleared and no
         * timer runs. Packets are ignored, and only callStopped leaves this state.
         */
        private class PausedState implements DisruptionState
        {
            @Override
            public DisruptionState packetReceived()
            {
                return this;
            }

            @Override
            public DisruptionState callStarted()
            {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState callStopped()
            {
                return new StableState();
            }

            @Override
            public DisruptionState timeout()
            {
                throw new IllegalStateException();
            }
        }

        /**
         * Flag raised and the second-interval timer armed. A packet or a call stop clears the flag
         * early; the timeout clears it and pauses.
         */
        private class RecoveringState implements DisruptionState
        {
            @Override
            public DisruptionState packetReceived()
            {
                // The flag is cleared before the timeout is cancelled, so the notifier never keeps
                // a stale disrupted state.
                onDisruptionStopped();
                cancelTimeout();
                return new StableState();
            }

            @Override
            public DisruptionState callStarted()
            {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState callStopped()
            {
                onDisruptionStopped();
                cancelTimeout();
                return new StableState();
            }

            @Override
            public DisruptionState timeout()
            {
                // The second interval ended without a packet. The flag is cleared anyway, and the
                // watch stops timing until the call stops.
                onDisruptionStopped();
                return new PausedState();
            }
        }

        /**
         * First-interval timer armed, flag not yet raised. A packet or a call stop cancels the
         * timer without touching the flag.
         */
        private class DisruptedState implements DisruptionState
        {
            @Override
            public DisruptionState packetReceived()
            {
                cancelTimeout();
                return new StableState();
            }

            @Override
            public DisruptionState callStarted()
            {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState callStopped()
            {
                cancelTimeout();
                return new StableState();
            }

            @Override
            public DisruptionState timeout()
            {
                // The first interval passed in silence. The flag is raised and the second interval
                // armed; for (3000, 8000) it is cleared 8 s later unless a packet arrives sooner.
                onDisruptionStarted();
                scheduleTimeout(secondInterval);
                return new RecoveringState();
            }
        }
    }


    /**
     * An incoming P2P session. While the phone is busy, the engine ends it with the busy result
     * and no event is raised. Otherwise the call type and references are stored and an incoming
     * event is sent. That event changes state only from idle; in any other state the broadcast
     * still goes out with unchanged from and to states.
     */
    @Override
    public void IP2PIncommingSession(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, String sInformation)
    {
        DebugLog.log(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
        EventTrace.instance.add(EventTrace.Category.VCCB, "IP2PIncommingSession");

        // Reject a second call while the phone is busy
        if (this.phoneBusy)
        {
            EventTrace.instance.add(EventTrace.Category.VCCB, "EndSession because Busy");
            DebugLog.log(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
            CLock.getInstance().myLock();
            P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
            CLock.getInstance().myUnlock();
            return;
        }

        this.setCallType(CallType.P2PIncoming);

        this.systemReference = iSystemReference;
        this.incomingNumber = sOtherParty;
        this.incomingName = sOtherPartyName;

        this.onP2PEvent(new P2PIncomingEvent(eSessionType, sOtherParty, sOtherPartyName, sInformation, P2PEventType.incomming));
    }


    /**
     * The accepted event moves a ringing session to connected and stops the ringback. In other
     * states the session is only logged.
     */
    @Override
    public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
    {
        DebugLog.log(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        EventTrace.instance.add(EventTrace.Category.VCCB, "IP2PSessionAccepted");

        this.systemReference = iSystemReference;

        this.onP2PEvent(new P2PSessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.accepted));

        // The accepted outgoing P2P session is logged as outgoing, without a name.
        this.callLogger.insert(new Date(), CallLog.Calls.OUTGOING_TYPE, appKey, sOtherParty, null, null, null);
    }


    /**
     * Alerting moves a dialing or waking session to ringing and starts the ringback tone.
     */
    @Override
    public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
    {
        DebugLog.log(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        EventTrace.instance.add(EventTrace.Category.VCCB, "IP2PSessionAlerting");
        this.systemReference = iSystemReference;
        this.onP2PEvent(new P2PSessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.alterting));
    }


    /**
     * Plays the error tone, then sends an error event that returns every non-idle state except
     * incoming-accepted sessions to idle; the error string becomes the event info.
     */
    @Override
    public void IP2PSessionError(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, int iError, String sErrorString)
    {
        DebugLog.log(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, eSessionType.toString(), sOtherParty, iError, sErrorString);
        EventTrace.instance.add(EventTrace.Category.VCCB, "IP2PSessionError");
        this.tonePlayer.playErrorTone();
        this.systemReference = iSystemReference;
        this.onP2PEvent(new P2PSessionEvent(eSessionType, sOtherParty, sErrorString, P2PEventType.error));
    }


    /**
     * The information "wakingupdevices", in any letter case, becomes a wakeup event that moves a
     * dialing session to the waking state. Any other information is sent as an info event, which
     * changes no state but is still broadcast.
     */
    @Override
    public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
    {
        DebugLog.log(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        EventTrace.instance.add(EventTrace.Category.VCCB, "IP2PSessionServerInformation");
        this.systemReference = iSystemReference;
        if (sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices"))
        {
            this.onP2PEvent(new P2PWakeupEvent(eSessionType, sOtherParty));
        }
        else
        {
            this.onP2PEvent(new P2PSessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.info));
        }
    }


    /**
     * End of a phone-to-phone call. The outgoing row is staged and written at once, before the
     * caller info is cleared; this path does not wait for a total charge. The session is then
     * dropped and END is broadcast with the cause and location ids. BalanceTooLow opens buy
     * credit. Other causes map to a header and message, and the call UI is closed.
     */
    @Override
    public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause eEndCause, IPhone2PhoneControl.EndLocation eEndLocation)
    {
        DebugLog.log(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, eEndCause, eEndLocation);

        this.prepareCallLog();
        callLogger.insert(postponedCallLog.date,
                CallLog.Calls.OUTGOING_TYPE, this.appKey,
                postponedCallLog.number,
                postponedCallLog.name, null, null);

        this.callStateNotifier.onCallEnded();

        String aDescription = null;
        this.phone2PhoneSession = null;

        this.setCallerInfo("", null);
        this.setCallPhase(0);

        Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.END");
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", eEndCause.getId());
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", eEndLocation.getId());
        this.context.sendBroadcast(intent);

        if (eEndCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
        {
            this.userControl.showBuyCredit();
        }
        else
        {
            String aHeader;
            switch (eEndCause)
            {
                case Busy:
                    aHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    aDescription = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                    break;
                case ExternalProtocolCause:
                case SystemFailure:
                case Unknown:
                case NotFound:
                    aHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    aDescription = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                case NoAnswer:
                    aHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    aDescription = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                    break;
                case Normal:
                    aHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    aDescription = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
                    break;
                case InvalidNumber:
                    aHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    aDescription = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                    break;
                case ServiceNotAllowdForThisLabel:
                    aHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    aDescription = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
                    break;
                default:
                    aHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    break;
            }

            // Only the default branch leaves the description null, so unmapped causes show no
            // message.
            if (aDescription != null)
            {
                this.userControl.showMessage(aHeader, aDescription, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }

        String sEndCause = eEndCause.toString() + "(" + eEndCause.getId() + ")";

        MobileApplication application = MobileApplication.instance;
        if (application != null)
        {
            application
                    .getAnalytics()
                    .sendEvent(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause,
                            context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);

            MobileApplication.instance
                    .getAnalytics()
                    .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause);
        }

        stopActiveCall(AccountingFragment.class.getName());
    }


    @Override
    public void setCallPending(boolean pending)
    {
        this.callPending = pending;
    }

    /**
     * Flattens both legs of the phone-to-phone call into one UPDATE broadcast. A leg without
     * charge data gets CHARGEVALID false and no setup, tariff or interval extras, so receivers
     * must check CHARGEVALID before reading them.
     */
    @Override
    public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation oCallInformation)
    {
        Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", oCallInformation.ASideInfo.Nr);
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", oCallInformation.ASideInfo.State.getId());
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", oCallInformation.ASideInfo.ConnectedSecs);

        if (oCallInformation.ASideInfo.Charge != null)
        {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", oCallInformation.ASideInfo.Charge.SetupCharge);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", oCallInformation.ASideInfo.Charge.Tariff);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", oCallInformation.ASideInfo.Charge.Interval);
        }
        else
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);

        intent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", oCallInformation.BSideInfo.Nr);
        intent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", oCallInformation.BSideInfo.State.getId());
        intent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", oCallInformation.BSideInfo.ConnectedSecs);

        if (oCallInformation.BSideInfo.Charge != null)
        {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", oCallInformation.BSideInfo.Charge.SetupCharge);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", oCallInformation.BSideInfo.Charge.Tariff);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", oCallInformation.BSideInfo.Charge.Interval);
        }
        else
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);

        this.context.sendBroadcast(intent);
    }

    /**
     * Resolves the SMS parked under this engine reference; removing it means each reference is
     * handled once. Success marks the history entry delivered to the server. Any failure marks it
     * failed, and then BalanceTooLow opens buy credit while other failures show a generic error
     * dialog.
     */
    @Override
    public void ISmsResult(int iSystemReference, ISms.SmsResult smsResult, String sOptionsResultString)
    {
        DebugLog.log(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", iSystemReference, smsResult.toString(), sOptionsResultString);
        EventTrace.instance.add(EventTrace.Category.VCCB, String.format(Locale.US, "Sms result: %s", smsResult.toString()));

        History.SmsEntry historySms = (History.SmsEntry) this.pendingSms.remove(Integer.valueOf(iSystemReference));
        if (smsResult == ISms.SmsResult.Success)
        {
            historySms.status = History.SmsEntry.Status.sendResponseSuccess;
            this.smsLog.updateSms(historySms);
            return;
        }

        historySms.status = History.SmsEntry.Status.sendResponseFailed;
        this.smsLog.updateSms(historySms);

        if (smsResult == ISms.SmsResult.BalanceTooLow)
        {
            this.userControl.showBuyCredit();
            return;
        }

        this.userControl.showDialog(ErrorServerInfo.getInstance().GetHeader(this.context.getResources().getString(R.string.VCCBError_title)),
                ErrorServerInfo.getInstance().GetMediumText(this.context.getResources().getString(R.string.VCCBError_default)),
                new UserControl.BasicDialog.Button(this.context.getResources().getString(R.string.close), null), null);
    }


    /**
     * Does nothing when no session is open. Otherwise it ends the call, clears the caller fields
     * and drops the session id.
     */
    public void endPhone2PhoneSession()
    {
        CLock.getInstance().myLock();
        try
        {
            if (phone2PhoneSession != null)
            {
                // Ended before the caller fields are cleared: the end callback writes the
                // call-log row with the caller number.
                Phone2PhoneControl.getInstance().EndCall(phone2PhoneSession);
                this.setCallerInfo("", null);
                this.setCallPhase(0);

                // Listeners are notified before the reference is dropped, so isCallActive still
                // reports the session while they run.
                this.callStateNotifier.onCallEnded();
                phone2PhoneSession = null;
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the P2P session with the given reason and returns the engine's result code. Only 0
     * plays the end tone and sends the end event; any other code leaves p2pState unchanged and is
     * only logged.
     */
    public int endP2PSession(String reason)
    {
        EventTrace.instance.add(EventTrace.Category.P2P, "EndSession");
        CLock.getInstance().myLock();

        int result = P2P.getInstance().EndSession(this.systemReference, reason);

        CLock.getInstance().myUnlock();

        DebugLog.log(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", this.systemReference, reason, result);
        if (result == 0)
        {
            this.tonePlayer.playEndTone();
            this.onP2PEvent(new P2PEndEvent(reason));
            return result;
        }

        Logger.error("P2P", "EndSession failed, result=" + result);
        return result;
    }

    /**
     * Formats the per-interval tariff into the localized charge text, with the currency symbol as
     * the first argument. The pattern keeps 3 to 7 decimals: 25000 gives "0.025" and 1234567 gives
     * "1.234567". DecimalFormat uses the default locale's separators even though String.format
     * uses Locale.US.
     */
    public String formatCharge(long lTariff, int iTariffInterval)
    {
        String symbol = this.getCurrencySymbol();
        NumberFormat format = new DecimalFormat("0.000####");
        return String.format(Locale.US,
                this.context.getResources().getString(R.string.AppCommunicationControl_FormatCharge),
                symbol, format.format(lTariff / 1E06));
    }

    /**
     * Symbol, a space and the amount in millionths, with the same pattern; for example, 150000 in
     * euros gives "€ 0.150" in a locale that uses a dot.
     */
    public String formatSetupCharge(long lSetupCharge)
    {
        return this.getCurrencySymbol() + " " + new DecimalFormat("0.000####").format(lSetupCharge / 1E06);
    }

    /**
     * Looks up the country of the called number by ISO code; "Unknown" when the settings store has
     * no entry.
     */
    public String getCallCountryName()
    {
        CLock.getInstance().myLock();
        int iIsoCountryCode = LocalAccess.getInstance().GetCallIsoCountryCode();
        CLock.getInstance().myUnlock();
        SettingsStore.Country country = this.settingsStore.getCountry(iIsoCountryCode);
        if (country == null)
        {
            return "Unknown";
        }
        return country.name;
    }

    public Date getCallStartTime()
    {
        return this.callStartTime;
    }

    /**
     * Callback for the caller-id picker; the picker passes false for openContactPicker.
     */
    private interface NumberSelectListener
    {
        void onNumberSelected(String number, boolean openContactPicker);
    }

    /**
     * With at least one caller id, it appends "Not listed" to the given list, which changes the
     * caller's list, and shows a picker. Choosing a real id calls the listener; choosing the last
     * entry shows the add-caller-id prompt. A null or empty list shows that prompt directly.
     */
    private void showCallerIdChoice(ArrayList callerIds,
                                    NumberSelectListener selectListener,
                                    String aPromptMessage,
                                    String aMessage,
                                    Context context,
                                    String aHintMessage)
    {
        if ((callerIds != null) && (callerIds.size() > 0))
        {
            if (callerIds.size() == 0)
            {
                this.userControl.showDialog(
                        this.context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber),
                        aHintMessage,
                        new UserControl.BasicDialog.Button(
                                this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        AppCommunicationControl.this.context.sendBroadcast(intent);
                                    }
                                }
                        ),
                        new UserControl.BasicDialog.Button(
                                this.context.getResources().getString(R.string.Global_ButtonTextLater),
                                null)
                );
                return;
            }

            callerIds.add("Not listed");
            final String[] finalItems = new String[callerIds.size()];
            callerIds.toArray(finalItems);

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(context,
                            R.style.AlertDialogCustom
                    )
            );

            builder.setTitle(aMessage);

            builder.setItems(finalItems, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Every index below the last is a real caller id; the last index is the
                    // appended "Not listed".
                    if (which < finalItems.length - 1)
                    {
                        if (selectListener != null)
                        {
                            selectListener.onNumberSelected(finalItems[which], false);
                        }
                        return;
                    }

                    // The "Not listed" entry was selected
                    AppCommunicationControl.this.userControl.showDialog(
                            AppCommunicationControl.this.context.getResources().getString(R.string.Global_DialogTitleHint),
                            aPromptMessage,
                            new UserControl.BasicDialog.Button(
                                    AppCommunicationControl.this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                            AppCommunicationControl.this.context.sendBroadcast(intent);
                                        }
                                    }
                            ),
                            new UserControl.BasicDialog.Button(
                                    AppCommunicationControl.this.context.getResources().getString(R.string.Global_ButtonTextLater),
                                    null)
                    );
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        this.userControl.showDialog(
                this.context.getResources().getString(R.string.Global_DialogTitleHint),
                aPromptMessage,
                new UserControl.BasicDialog.Button(
                        this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                AppCommunicationControl.this.context.sendBroadcast(intent);
                            }
                        }
                ),
                new UserControl.BasicDialog.Button(
                        this.context.getResources().getString(R.string.Global_ButtonTextLater),
                        null)
        );
    }

    /**
     * ManagedCall gets the first chance; if it opens the call, nothing else happens. Otherwise the
     * telephony listener is registered if needed, and under CLock the permission, the pending
     * block and any active call are checked before the engine call starts. It returns false only
     * when a check blocks the call; an engine failure shows a toast but still returns true.
     */
    public boolean startCall(String sRemoteParty, String sRemotePartyName, BaseActivity objectActivity)
    {
        if (ManagedCall.open(sRemoteParty, sRemotePartyName, objectActivity))
        {
            return true;
        }

        // Start listening for the phone call status on every call attempt
        this.startPhoneStateListener();

        CLock.getInstance().myLock();

        // Recorded before the checks, so it is updated even for attempts that are refused.
        AppCommunicationControl.objectPendingActivity = objectActivity;

        try
        {
            if (!this.userControl.isPermitted(UserControl.Permission.CallVoip))
            {
                return false;
            }

            if (this.callPending)
            {
                this.userControl.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return false;
            }

            if (this.isCallActive())
            {
                this.userControl.showToast(
                        this.context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress),
                        Toast.LENGTH_LONG, Gravity.CENTER
                );

                EventTrace.instance.add(EventTrace.Category.P2P, "Call block - already calling");
                return false;
            }

            this.setCallerInfo(sRemoteParty, sRemotePartyName);

            int[] pSystemReference = new int[1];

            // A new call id is generated before the Call Requested statistics message, so that
            // message already carries it.
            this.generateUniqueCallId();

            // Nested lock inside the outer CLock section, balanced by the unlock right after the
            // message is sent.
            CLock.getInstance().myLock();
            sendKvdmLogging("", 0, "Call", "Call Requested", "Start Call requested");
            CLock.getInstance().myUnlock();

            int startResult = CallControl.getInstance().StartCall(pSystemReference, sRemoteParty);

            if (startResult == 0)
            {
                // Stored for stopCall, sendDtmf and onAudioDeviceStopped, which all address the
                // engine call by this reference.
                this.callReference = pSystemReference[0];

                this.setCallType(CallType.VoIPOut);
                this.setCallState(CallState.Dialing);

                // Posted without a start time; Connected posts it again with one.
                this.showActiveCallNotification(this.context, this.callerNumber, null);
                Logger.debug("examplephone", "Notification sent!");
            }
            else
            {
                this.userControl.showToast(
                        this.context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState),
                        Toast.LENGTH_LONG, Gravity.CENTER
                );

                String reason = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", startResult);

                DebugLog.log(this, reason);
                Logger.error("VPO", reason);
            }

            return true;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Lets the user pick the caller id to call from, then starts the call-back action on the
     * current or fallback activity with the callee, the contact name and the chosen id. Nothing
     * starts if neither activity exists.
     */
    public void startCallBack(Context context, final String sCallerNumber, final String sContactName)
    {
        this.showCallerIdChoice(this.userControl.getCallerIds(),
                new NumberSelectListener()
                {
                    @Override
                    public void onNumberSelected(String number, boolean openContactPicker)
                    {
                        BaseActivity baseActivity = BaseActivity.current;
                        if (baseActivity == null)
                        {
                            baseActivity = BaseActivity.fallback;
                        }

                        if (baseActivity != null)
                        {
                            baseActivity.startCallAction(R.id.fab_call_back_type, sCallerNumber, sContactName, number);
                        }
                    }
                },
                context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
                context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction),
                context,
                context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber)
        );
    }

    /**
     * Requires the LocalAccess permission; otherwise the request is silently ignored.
     */
    public void startLocalAccess(Context context, String sPhoneNumber, String sName)
    {
        if (this.userControl.isPermitted(UserControl.Permission.LocalAccess))
        {
            this.showLocalAccessFragment(context, sPhoneNumber, sName);
        }
    }

    /**
     * Returns true when a dialog was shown instead of placing the call, so the caller must not
     * start the call itself. The Callmi application type never needs a caller id, and a selected
     * id passes. When anonymous calls are not allowed, a blocking dialog appears. Otherwise, with
     * the caller-id feature on, the user is warned once. Later rebroadcasts START_CALL_NO_CALLERID
     * to place the call.
     */
    public boolean checkCallerIdRequired(final int callType, final String phoneNumber, final String contactName)
    {
        CLock.getInstance().myLock();
        String selectedCallerId = this.userControl.getSelectedCallerId();
        CLock.getInstance().myUnlock();

        if (this.userControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
        {
            this.setCallerIdWarned(true);
            return false;
        }

        if (selectedCallerId != null && !selectedCallerId.equals(""))
        {
            return false;
        }

        SharedPreferences preferences = this.anonymousCallerIdPrefs;
        // Without the preferences file the anonymous check is skipped; a missing "Allowed" key
        // counts as not allowed.
        if (preferences != null ? !preferences.getBoolean("Allowed", false) : false)
        {
            if (selectedCallerId != null && !selectedCallerId.isEmpty())
            {
                return false;
            }

            this.userControl.showDialog(
                    this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),

                    this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous),

                    new UserControl.BasicDialog.Button(
                            this.context.getResources().getString(R.string.Global_ButtonTextSelectNow),

                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    AppCommunicationControl.this.context.sendBroadcast(intent);
                                }
                            }),
                    new UserControl.BasicDialog.Button(
                            this.context.getResources().getString(R.string.Global_ButtonTextCancel),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            }));
            return true;
        }

        // Shown at most once: the warned flag is persisted before the dialog appears, so later
        // calls go through without it.
        if (MobileApplication.instance.features.isEnabled(FeatureConfig.Feature.caller_id)
                && (selectedCallerId == null || selectedCallerId.contentEquals(""))
                && !this.callerIdWarned)
        {
            this.setCallerIdWarned(true);
            CLock.getInstance().myLock();

            try
            {
                this.userControl.showDialog(
                        this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),

                        this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),

                        new UserControl.BasicDialog.Button(
                                this.context.getResources().getString(R.string.Global_ButtonTextSelectNow),

                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        AppCommunicationControl.this.context.sendBroadcast(intent);
                                    }
                                }),
                        new UserControl.BasicDialog.Button(
                                this.context.getResources().getString(R.string.Global_ButtonTextLater),

                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                                        intent.putExtra("CallType", callType);
                                        intent.putExtra("PhoneNumber", phoneNumber);
                                        intent.putExtra("ContactName", contactName);
                                        AppCommunicationControl.this.context.sendBroadcast(intent);
                                    }
                                }));
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }

            return true;
        }

        return false;
    }


    /**
     * Registers the telephony listener once. Without READ_PHONE_STATE nothing is registered and
     * the flag stays false, so the next startCall tries again. Any exception is logged and
     * swallowed.
     */
    public void startPhoneStateListener()
    {
        try
        {
            if (this.phoneListenerRegistered == false)
            {
                TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                if (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    {
                        Logger.debug("CALLSTATE]", "[startPhoneListener] -> registerTelephonyCallback: " + callStateListener);

                        tm.registerTelephonyCallback(context.getMainExecutor(), callStateListener);
                    }
                    else
                    {
                        tm.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }

                    this.phoneListenerRegistered = true;
                }
            }
        }
        catch (Exception exc)
        {
            Logger.exception("MobileVoip", "", exc);
        }
    }


    /**
     * Ringing only moves the VoIP state; the in-progress flag stays set.
     */
    @Override
    public void Ringing(int iSystemReference)
    {
        DebugLog.log(this, "Ringing - iSystemReference=%d", iSystemReference);
        EventTrace.instance.add(EventTrace.Category.VCCB, "Call ringing");

        setCallState(CallState.Ringing);
    }

    /**
     * The user hangs up. Setting Ended first runs the active-call cleanup. The row is then staged
     * and the engine call ended. On success the state goes to Idle, listeners are notified and the
     * end tone plays. On failure the caller info is kept and the state stays Ended. Either way,
     * any row still staged is written at the end.
     */
    public void stopCall()
    {
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] > StopCall()");
        CLock.getInstance().myLock();
        try
        {
            EventTrace.instance.add(EventTrace.Category.VoipOut, "User ends call");

            // The user hangs up, so the call state is set to ended.
            this.setCallState(CallState.Ended);

            // Prepared while the caller number is still set (the success branch clears it just
            // below) and before EndCall, which reports the total charge of a connected call, so
            // that the row is written with it.
            this.prepareCallLog();
            int result = CallControl.getInstance().EndCall(this.callReference);
            this.chargeText = "";

            if (result == 0)
            {
                this.setCallerInfo("", null);

                this.setCallPhase(0);
                this.setCallState(CallState.Idle);

                this.callStateNotifier.onCallEnded();
                this.tonePlayer.playEndTone();

                MobileApplication.instance
                        .getAnalytics()
                        .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                                context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
            }
            else
            {
                Logger.error("VPO", "StopCall failed, result=" + result);
            }

            Logger.debug("APPCOM", "[" + this.getClass().getName() + "] > StopCall() -> waitForCharge()");
            this.processPendingCallLog();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the phone-to-phone session and then closes the call UI; the tag argument is only
     * logged.
     */
    public void endPhone2PhoneCall()
    {
        this.endPhone2PhoneSession();
        stopActiveCall(AccountingFragment.class.getName());
    }

    /**
     * Only a valid total writes the staged row with the charge in micro-units and the duration. An
     * invalid total leaves the row for processPendingCallLog. A valid total with iDurationMs above
     * 30 and a positive configured review rating also asks for an app review.
     */
    @Override
    public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
    {
        DebugLog.log(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents, iDurationMs);
        EventTrace.instance.add(EventTrace.Category.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));

        if (bValidTotalCharge)
        {
            this.processPostponedCallLog(lChargeMicroCents, iDurationMs);

            UserControl.RatingConfig ratingConfig = this.userControl.getRatingConfig();
            if (iDurationMs > 30 && ratingConfig != null)
            {
                Float reviewRating = ratingConfig.reviewRating;
                if (reviewRating != null && reviewRating.floatValue() > 0.0)
                {
                    this.requestAppReview();
                }
            }
        }
    }

    /**
     * Also called with ("", null) by every end path, which is why the row must be staged
     * beforehand.
     */
    @Override
    public void setCallerInfo(String phoneNumber, String contactName)
    {
        this.callerNumber = phoneNumber;
        this.callerName = contactName;
    }

    /**
     * Sends DTMF digits on the current VoIP call, addressed by callReference.
     */
    public void sendDtmf(String sDtmf)
    {
        DebugLog.log(this, "SendDTMF - sDtmf=%s", sDtmf);
        CLock.getInstance().myLock();

        CallControl.getInstance().SendDtmf(this.callReference, sDtmf);

        CLock.getInstance().myUnlock();
    }


    /**
     * Ends everything under CLock: a non-idle P2P session with reason "Exit", an active VoIP call
     * through stopCall, and an open phone-to-phone session.
     */
    @Override
    public void abortAllCalls()
    {
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] AbortAllCalls() > state: " + this.callState);
        CLock.getInstance().myLock();
        try
        {
            if (this.p2pState != P2PState.idle)
            {
                endP2PSession("Exit");
            }
            if (this.callState != CallState.Idle && this.callState != CallState.Ended)
            {
                this.stopCall();
            }

            if (phone2PhoneSession != null)
            {
                this.endPhone2PhoneSession();
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Same value as getCurrentState.
     */
    public CallState getCallState()
    {
        return this.getCurrentState();
    }

    public CallType getCallType()
    {
        return this.callType;
    }

    public CallState getCurrentState()
    {
        return this.callState;
    }

    public String getChargeText()
    {
        return this.chargeText;
    }

    /**
     * Null when no phone-to-phone call is open; otherwise the engine's current information for it,
     * read under CLock.
     */
    public IPhone2PhoneControl.CallInformation getPhone2PhoneInformation()
    {
        CLock.getInstance().myLock();
        try
        {
            if (this.phone2PhoneSession == null)
            {
                return null;
            }
            return Phone2PhoneControl.getInstance().GetInformation(this.phone2PhoneSession);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    public String getSetupChargeText()
    {
        return this.setupChargeText;
    }

    public int getCallPhase()
    {
        return this.callPhase;
    }

    /**
     * Looks up the SIM's country by ISO code; "Unknown" when the settings store has no entry.
     */
    public String getSimCountryName()
    {
        CLock.getInstance().myLock();
        int iIsoCountryCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
        CLock.getInstance().myUnlock();
        SettingsStore.Country country = this.settingsStore.getCountry(iIsoCountryCode);
        if (country == null)
        {
            return "Unknown";
        }
        return country.name;
    }

    /**
     * Applies proxy, DNS and client-setting lists from a silent push only when ViewType parses to
     * 50; empty or missing lists are skipped. A missing or non-numeric ViewType throws, and the
     * catch only logs the proxies it carries without applying them.
     */
    public void handleSilentPush(Intent intent)
    {
        String sViewTypeExtra = intent.getStringExtra("ViewType");
        try
        {
            if (Integer.parseInt(sViewTypeExtra) == 50)
            {
                ArrayList proxies = intent.getParcelableArrayListExtra("proxies");
                ArrayList dns = intent.getParcelableArrayListExtra("dns");
                ArrayList settings = intent.getParcelableArrayListExtra("settings");

                if (proxies != null && proxies.size() > 0)
                {
                    VtpProxies.getInstance().AddProxies((Proxy[]) proxies.toArray(new Proxy[proxies.size()]));
                }

                if (dns != null && dns.size() > 0)
                {
                    VtpProxies.getInstance().AddWellKnownHosts((Dns[]) dns.toArray(new Dns[dns.size()]));
                }

                if (settings != null && settings.size() > 0)
                {
                    VtpProxies.getInstance().SetClientSettings((Setting[]) settings.toArray(new Setting[settings.size()]));
                }
            }
        }
        catch (Exception e)
        {
            Logger.debug("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + sViewTypeExtra);

            ArrayList proxies = intent.getParcelableArrayListExtra("proxies");
            if (proxies != null)
            {
                for (Object item : proxies)
                {
                    Proxy proxy = (Proxy) item;
                    Logger.debug("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + proxy.getIPAddress() + ", name: " + proxy.getServiceName() + ", port: " + proxy.getPort());
                }
            }
        }
    }

    public String getCallerName()
    {
        return this.callerName;
    }

    public String getCallerNumber()
    {
        return this.callerNumber;
    }

    /**
     * Cancels any outstanding request, then, if permitted, asks LocalAccess for an access number
     * using the network code and the SIM code. A SIM code of -1 triggers a sync and a second read.
     * Result 0 stores the request reference, and the answer arrives in ILocalAccessResultOk or
     * ILocalAccessResultError. 9001 shows a dialog naming the callee; every other code shows a
     * failure toast.
     */
    public void requestLocalAccessNumber(String calleeNumber)
    {
        CLock.getInstance().myLock();

        try
        {
            if (this.localAccessRequest != null)
            {
                LocalAccess.getInstance().CancelRequest(this.localAccessRequest);
                this.localAccessRequest = null;
            }

            if (this.userControl.isPermitted(UserControl.Permission.LocalAccess))
            {
                int simNetworkCode = this.smsLog.getSimOperatorCode();

                if (simNetworkCode == -1)
                {
                    this.syncSimOperatorCode();
                    simNetworkCode = this.smsLog.getSimOperatorCode();
                }

                int networkCode = this.smsLog.getNetworkOperatorCode();

                EventTrace.instance.add(EventTrace.Category.User, String.format(Locale.US, "LocalAccess to %s (%d)", calleeNumber, networkCode));

                int[] pLocalAccessRequest = new int[1];
                int result = LocalAccess.getInstance().RequestLocalAccessNumber(pLocalAccessRequest, calleeNumber, networkCode, simNetworkCode);
                switch (result)
                {
                    case 0:
                        this.localAccessRequest = pLocalAccessRequest[0];
                        break;
                    case 9000:
                        this.userControl.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                        break;
                    case 9001:
                        this.userControl.showDialog(
                                this.context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
                                String.format(Locale.US, this.context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), calleeNumber),
                                new UserControl.BasicDialog.Button(this.context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
                        break;
                    default:
                        this.userControl.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                        break;
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Sets the flag and persists it as calleridwarned.
     */
    public void setCallerIdWarned(boolean warned)
    {
        this.callerIdWarned = warned;
        this.settingsStore.putBoolean("calleridwarned", this.callerIdWarned);
    }

    /**
     * Needs the CallBack permission; otherwise it does nothing. It is refused with a toast while
     * calls are blocked or another phone-to-phone call is open. On success it stores the session
     * reference and posts the phone-to-phone notification; an engine error shows the code in a
     * support toast.
     */
    public void startPhone2PhoneCall(String phoneNumber, String remoteParty)
    {
        CLock.getInstance().myLock();

        try
        {
            if (this.userControl.isPermitted(UserControl.Permission.CallBack))
            {
                if (this.callPending)
                {
                    this.userControl.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else if (this.phone2PhoneSession != null)
                {
                    this.userControl.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                }
                else
                {
                    int[] pSystemReference = new int[1];
                    int result = Phone2PhoneControl.getInstance().StartCall(pSystemReference, phoneNumber, remoteParty);

                    if (result == 0)
                    {
                        this.phone2PhoneSession = pSystemReference[0];
                        this.showActiveCallNotificationWithTimer(this.context, phoneNumber, remoteParty, null);
                    }
                    else
                    {
                        this.userControl.showToast(String.format(Locale.US, this.context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), result), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Stores the callback number and name as caller info, so the phone-to-phone end callback can
     * log them, then starts the call if the numbers are valid. It returns true whenever the
     * permission exists, even when callBackIfValid started nothing.
     */
    public boolean tryCallBack(Context context, String callbackNumber, String remoteParty, String callerId)
    {
        if (this.userControl.isPermitted(UserControl.Permission.CallBack))
        {
            this.setCallerInfo(callbackNumber, remoteParty);

            this.callBackIfValid(context, callbackNumber, callerId);
            return true;
        }
        return false;
    }

    /**
     * Reads the own number stored in LocalAccess under CLock.
     */
    public String getOwnNumber()
    {
        CLock.getInstance().myLock();
        String ownNumber = LocalAccess.getInstance().GetOwnNumber();
        CLock.getInstance().myUnlock();
        return ownNumber;
    }

    /**
     * Called when the telephony state goes off-hook. Any VoIP state other than Idle, including
     * Ended, goes through stopCall, and a non-idle P2P session is ended with reason "Phone off
     * hook".
     */
    protected void stopAnyCalls()
    {
        Logger.debug("APPCOM", "[" + this.getClass().getName() + "] stopAnyCalls() > state: " + this.getCurrentState());

        if (this.getCurrentState() != CallState.Idle)
        {
            this.stopCall();
        }

        // Stop any p2p call
        if (this.getP2PState() != P2PState.idle)
        {
            this.endP2PSession("Phone off hook");
        }
    }

    /**
     * Reads the P2P state under stateLock, so it never sees a value in the middle of an onP2PEvent
     * transition.
     */
    public P2PState getP2PState()
    {
        synchronized (this.stateLock)
        {
            return this.p2pState;
        }
    }

    /**
     * Returns the watch under CLock, so a caller never sees one that startUdpDisruptionWatch is
     * halfway through replacing; it may be null.
     */
    public CallEventListener.DisruptionWatch getUdpDisruptionWatch()
    {
        CLock.getInstance().myLock();
        try
        {
            return udpWatch;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * A call is active if the P2P machine is not idle, the VoIP state is anything but Idle or
     * Ended, or a phone-to-phone session is open. The fields are read without a lock.
     */
    public boolean isCallActive()
    {
        if (this.p2pState == P2PState.idle)
        {
            switch (this.callState)
            {
                case Idle:
                case Ended:
                    return this.phone2PhoneSession != null;
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Dials the verification number through the system dialer. autoVerifyActive and the number are
     * set first, so the next idle telephony state verifies the SIM. Without CALL_PHONE it asks for
     * the permission with request code 7 and does not dial; if no activity handles the intent, a
     * short toast is shown.
     */
    public void startAutoVerifyCall(String sVerificationPhone)
    {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sVerificationPhone)));

        if (BaseActivity.canResolve(this.context, intent))
        {
            try
            {
                if (this.context != null && ContextCompat.checkSelfPermission(this.context, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_DENIED)
                {
                    Logger.error("PERMISSION", "[" + this.getClass().getName() + "] startAutoVerify() -> We've not been granted the CALL_PHONE permission");

                    ActivityCompat.requestPermissions(BaseActivity.current, new String[]{"android.permission.CALL_PHONE"}, 7);

                    return;
                }

                Logger.debug("APPCOMCTRL", "[StartAutoVerificationCall] Start Call, using " + sVerificationPhone + " to verify SIM number");
                this.autoVerifyActive = true;
                this.autoVerifyNumber = sVerificationPhone;
                this.context.startActivity(intent);
            }
            catch (ActivityNotFoundException ignored)
            {
                this.userControl.showToast(this.context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }
        else
        {
            this.userControl.showToast(this.context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
        }
    }

    /**
     * Transition table for P2P sessions, run under both the object monitor and stateLock. For
     * example, dialing plus alterting gives ringing with ringback, and ringing plus accepted gives
     * connected. Each return to idle notifies listeners and stops the foreground service. Events
     * with no case leave the state unchanged. Every event, handled or not, is broadcast with its
     * from and to states and its own extras.
     */
    public synchronized void onP2PEvent(P2PEvent p2pEvent)
    {
        synchronized (this.stateLock)
        {
            DebugLog.log(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, this.p2pState);
            P2PState previousState = this.p2pState;
            switch (previousState)
            {
                case idle:
                    switch (p2pEvent.getType())
                    {
                        case incomming:
                            this.callStateNotifier.onCallStarted();
                            this.tonePlayer.startRinging();
                            this.p2pState = P2PState.incomming;
                            break;
                        case start:
                            this.callStateNotifier.onCallStarted();
                            this.p2pState = P2PState.dialing;
                            break;
                        default:
                            break;
                    }
                    break;
                case incomming:
                    switch (p2pEvent.getType())
                    {
                        case reject:
                        case error:
                        case ended:
                        case reset:
                            this.callStateNotifier.onCallEnded();
                            // Removing the foreground notification on every return to idle keeps
                            // it from outliving the session.
                            this.stopForegroundService();
                            this.tonePlayer.stopRinging();
                            this.p2pState = P2PState.idle;
                            break;
                        case accept:
                            this.tonePlayer.stopRinging();
                            this.p2pState = P2PState.connected;
                            break;
                        default:
                            break;
                    }
                    break;
                case connected:
                    switch (p2pEvent.getType())
                    {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            this.callStateNotifier.onCallEnded();
                            this.stopForegroundService();
                            this.p2pState = P2PState.idle;
                            break;
                        default:
                            break;
                    }
                    break;
                case dialing:
                case wakingupdevice:
                    switch (p2pEvent.getType())
                    {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            this.callStateNotifier.onCallEnded();
                            this.stopForegroundService();
                            this.p2pState = P2PState.idle;
                            break;
                        case alterting:
                            this.tonePlayer.startRingback();
                            this.p2pState = P2PState.ringing;
                            break;
                        case wakeup:
                            this.p2pState = P2PState.wakingupdevice;
                            break;
                        default:
                            break;
                    }
                    break;
                case ringing:
                    switch (p2pEvent.getType())
                    {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            this.callStateNotifier.onCallEnded();
                            this.tonePlayer.stopRingback();
                            this.stopForegroundService();
                            this.p2pState = P2PState.idle;
                            break;
                        case accepted:
                            this.tonePlayer.stopRingback();
                            this.p2pState = P2PState.connected;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            DebugLog.log(this, "onP2PEvent - transition from %s to %s", previousState, this.p2pState);
            EventTrace.instance.add(EventTrace.Category.P2P, "P2P is " + this.p2pState.toString());
            Logger.debug("MobileVoip", String.format(Locale.US, "P2P is %s", this.p2pState));

            // Carries the new and previous state values, the call type and the event's extras
            // added by fillIntent.
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
            intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", this.p2pState.getValue());
            intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", previousState.getValue());
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", this.getCallType().getValue());
            p2pEvent.fillIntent(intent);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Each method handles one event for a disruption state and returns the state to use next;
     * states that cannot accept an event throw IllegalStateException.
     */
    private interface DisruptionState
    {
        DisruptionState packetReceived();

        DisruptionState callStarted();

        DisruptionState callStopped();

        DisruptionState timeout();
    }

    /**
     * The numeric value of each event type is what fillIntent writes into the P2P_EVENT_TYPE
     * extra.
     */
    enum P2PEventType
    {
        incomming(0),
        ended(1),
        alterting(2),
        accepted(3),
        error(4),
        info(5),
        stats(6),
        start(7),
        end(8),
        accept(9),
        reject(10),
        reset(11),
        wakeup(12);

        private final int value;

        P2PEventType(int aValue)
        {
            value = aValue;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Base of all P2P events. fillIntent writes the type, then calls addExtras, which subclasses
     * extend by calling super first so that every layer's extras are included.
     */
    private abstract class P2PEvent
    {
        private P2PEventType type;

        public P2PEvent(P2PEventType aType)
        {
            type = aType;
        }

        public P2PEventType getType()
        {
            return type;
        }

        protected void addExtras(Intent intent)
        {
        }

        public void fillIntent(Intent intent)
        {
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", type.getValue());
            addExtras(intent);
        }
    }

    /**
     * Adds the information text as P2P_EVENT_INFO.
     */
    private abstract class P2PInfoEvent extends P2PEvent
    {
        public String info;

        public P2PInfoEvent(String aInfo, P2PEventType aType)
        {
            super(aType);
            info = aInfo;
        }

        @Override
        protected void addExtras(Intent intent)
        {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", info);
        }
    }

    /**
     * Used by onUserStateChanged; the reset type returns every non-idle state to idle.
     */
    private class P2PResetEvent extends P2PInfoEvent
    {
        public P2PResetEvent(String aInfo)
        {
            super(aInfo, P2PEventType.reset);
        }
    }

    /**
     * Sent by endP2PSession after the engine accepted the end; the reason becomes the event info.
     */
    private class P2PEndEvent extends P2PInfoEvent
    {
        public P2PEndEvent(String aInfo)
        {
            super(aInfo, P2PEventType.end);
        }
    }

    /**
     * Adds the other party's number and the session type id to the info extra.
     */
    private class P2PSessionEvent extends P2PInfoEvent
    {
        public String otherParty;
        public IP2P.SessionType sessionType;

        public P2PSessionEvent(IP2P.SessionType aSessionType, String aOtherParty, String aInfo, P2PEventType aType)
        {
            super(aInfo, aType);
            otherParty = aOtherParty;
            sessionType = aSessionType;
        }

        @Override
        protected void addExtras(Intent intent)
        {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherParty);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * Adds the other party's name on top of the session extras; only IP2PIncommingSession creates
     * it.
     */
    private class P2PIncomingEvent extends P2PSessionEvent
    {
        public String otherPartyName;

        public P2PIncomingEvent(IP2P.SessionType aSessionType, String aOtherParty, String aOtherPartyName, String aInfo, P2PEventType aType)
        {
            super(aSessionType, aOtherParty, aInfo, aType);
            otherPartyName = aOtherPartyName;
        }

        @Override
        protected void addExtras(Intent intent)
        {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", otherPartyName);
        }
    }

    /**
     * Carries the number and session type but no info text, since it extends P2PEvent directly.
     */
    private class P2PWakeupEvent extends P2PEvent
    {
        public String otherParty;
        public IP2P.SessionType sessionType;

        public P2PWakeupEvent(IP2P.SessionType aSessionType, String aOtherParty)
        {
            super(P2PEventType.wakeup);
            otherParty = aOtherParty;
            sessionType = aSessionType;
        }

        @Override
        protected void addExtras(Intent intent)
        {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherParty);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }
}
