/*
 * Declares the one callback interface that the application hands to the VoIP engine. It joins the
 * engine's call-control, SMS, local-access, P2P and phone-to-phone callback interfaces with a few
 * app-level call events. The nested enums hold the int codes for call state, call type and P2P
 * state, and only CallState can be turned back from an int. DisruptionWatch and SmsInfo are
 * contracts and holders shared with implementers. The interface keeps no state of its own.
 */
package app.communication;

import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;

/**
 * Everything the VoIP engine reports about calls, SMS, local access and P2P sessions, and the
 * app's own call events. The application registers its implementation with the engine.
 */
public interface CallEventListener extends ICallControl, ISms, ILocalAccess, IP2P, IPhone2PhoneControl
{
    /** The state of the VoIP call, sent as its int value in CURRENT_CALLSTATE. */
    enum CallState
    {
        Idle(0),
        Dialing(1),
        Ringing(2),
        Connected(3),
        Ended(4);

        private final int value;

        CallState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /** The state with the value; Idle for a value that no state has. */
        public static CallState fromValue(int value)
        {
            // Scans the five constants in declaration order, so fromValue(3) returns Connected
            // after four comparisons. values() returns a new array on each call.
            for (CallState state : values())
            {
                if (state.value == value)
                {
                    return state;
                }
            }
            // An unknown code such as 7 or -1 returns Idle, the same as fromValue(0), so a caller
            // cannot tell a bad code from a real idle state.
            return Idle;
        }
    }

    /** The kind of the current call, sent as its int value in CURRENT_CALLTYPE. */
    enum CallType
    {
        /**
         * None uses 0, the same code as CallState.Idle. There is no reverse lookup here, so
         * turning an int back into a CallType means looping over values().
         */
        None(0),
        VoIPOut(1),
        P2PIncoming(2),
        P2POutgoing(3),
        CallBack(4);

        private final int value;

        CallType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /** The state of the P2P session. */
    enum P2PState
    {
        /**
         * The constant names here are lowercase, unlike the other enums, and name() and valueOf()
         * use them exactly as written.
         */
        idle(0),
        dialing(1),
        wakingupdevice(2),
        ringing(3),
        incomming(4),
        connected(5);

        private final int value;

        P2PState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /** Listens to the call state. */
    interface StateListener
    {
    }

    /**
     * A test UDP disruption during calls: raised after the first interval and cleared after the
     * second (milliseconds).
     */
    interface DisruptionWatch
    {
        int getFirstInterval();

        int getSecondInterval();

        void onPacketReceived();

        void onCallStopped();

        void onCallStarted();
    }

    /** The length of an SMS text, as the engine counts it. */
    class SmsInfo
    {
        /**
         * A mutable holder with no checks: every count starts at 0 until whoever counts the text
         * fills it in.
         */
        public int characters;
        public int parts;
        public int charactersPerPart;
        public int charactersLeft;
    }

    /**
     * UserControl calls this right after it broadcasts each user state the engine reports. It
     * carries no arguments, so the listener has to read the state back itself.
     */
    void onUserStateChanged();

    void setCallPending(boolean pending);

    void setCallerInfo(String phoneNumber, String contactName);

    void abortAllCalls();
}
