/*
 * Routes the pages' call requests to the application's communication hub, choosing by the dialer
 * button id. The callback and local-access ids go straight to their own start methods, and any
 * other id is treated as a VoIP call. The single shared instance holds no state and fetches the
 * hub from the application object on every call. requestCall is the entry point for user taps and
 * may wait on a caller-id prompt, while startCall places the call directly.
 */
package app.communication;

import com.itelsophtphone.contacts.R;
import com.veldanor.history.ManagedClient;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Starts and ends calls for the pages: the call type (the id of the dialer's call-type button)
 * chooses a VoIP call, a callback call or a call by local access. A started VoIP call opens the
 * call screen.
 */
public class CallLauncher
{
    private static final CallLauncher instance = new CallLauncher();

    public static CallLauncher getInstance()
    {
        return instance;
    }

    private AppCommunicationControl communication()
    {
        // The cast requires MobileApplication.instance to be a MobileVoipApplication; any other
        // application class throws ClassCastException here.
        return ((MobileVoipApplication) MobileApplication.instance).communication;
    }

    /**
     * A call the user asks for: a VoIP call first settles the caller-id question (which may start
     * the call later, through START_CALL_NO_CALLERID), unless a managed session places it with its
     * own account; callback calls and calls by local access choose their own number to call from.
     */
    public void requestCall(String source, int callType, String phoneNumber, String contactName, BaseActivity activity)
    {
        // The order of the checks matters: checkCallerIdRequired runs only for a VoIP call outside
        // a managed session. Example: a VoIP tap, with ManagedClient inactive and the check
        // returning true, gives false overall, so nothing starts here.
        if (callType != R.id.fab_voip_type || ManagedClient.active()
                || !communication().checkCallerIdRequired(callType, phoneNumber, contactName))
        {
            startCall(source, callType, phoneNumber, contactName, activity);
        }
    }

    /** Returns true when the call, or the choice that comes before it, was started. */
    public boolean startCall(String source, int callType, String phoneNumber, String contactName, BaseActivity activity)
    {
        if (callType == R.id.fab_call_back_type)
        {
            communication().startCallBack(activity, phoneNumber, contactName);
            // Callback and local-access calls report true as soon as they are handed to the hub;
            // whether they succeed is not checked here.
            return true;
        }
        if (callType == R.id.fab_local_access_type)
        {
            communication().startLocalAccess(activity, phoneNumber, contactName);
            return true;
        }
        // Any id other than the two above, including unknown ones, ends up here as a VoIP call.
        boolean started = communication().startCall(phoneNumber, contactName, activity);
        // The call screen opens only when the hub accepted the call and already reports it active.
        // A null activity still places the call, but no screen opens.
        if (started && activity != null && communication().isCallActive())
        {
            activity.showCallScreen();
        }
        return started;
    }

    public void endCall(BaseActivity activity)
    {
        communication().stopCall();
    }
}
