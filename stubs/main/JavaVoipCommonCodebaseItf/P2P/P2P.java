package JavaVoipCommonCodebaseItf.P2P;

import java.util.HashMap;
import java.util.Map;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;

/**
 * Stand-in for the VoIP engine's app-to-app sessions (see CJavaVoipCommonCodebaseItf). The
 * other app's call reaches it through IncomingSession, as the server would deliver it; ending
 * a session reports its end and the rejected result to the call statistics.
 */
public class P2P {

    private static P2P instance = new P2P();

    private final Map<Integer, String[]> sessions = new HashMap<>();
    private final Map<Integer, IP2P.CallResult> endResults = new HashMap<>();

    public static P2P getInstance() {
        return instance;
    }

    public static void Reset() {
        instance = new P2P();
    }

    /** Another app calls: the session is offered to the listeners. Returns its reference. */
    public int IncomingSession(String otherParty, String otherPartyName) {
        CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
        int reference = engine.NewReference();
        sessions.put(reference, new String[]{otherParty, otherPartyName});
        for (IP2P listener : engine.ListenersOf(IP2P.class)) {
            listener.IP2PIncommingSession(reference, IP2P.SessionType.sessionTypeCall, otherParty, otherPartyName, "");
        }
        return reference;
    }

    /** Refuses the session with the result; the caller's side hears the reason. */
    public int EndSession(int reference, IP2P.CallResult result, String reason) {
        endResults.put(reference, result);
        return end(reference, IP2P.SessionResult.Reject, reason);
    }

    /** Ends the session; returns 0, or 1 for an unknown session. */
    public int EndSession(int reference, String reason) {
        return end(reference, IP2P.SessionResult.Reject, reason);
    }

    private int end(int reference, IP2P.SessionResult result, String reason) {
        String[] session = sessions.remove(reference);
        if (session == null) {
            return 1;
        }
        CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
        engine.Post(() -> {
            for (IP2P listener : engine.ListenersOf(IP2P.class)) {
                listener.IP2PEndSession(reference, IP2P.SessionType.sessionTypeCall, session[0], result, "");
                listener.IP2PCallStatistics(IP2P.SessionType.sessionTypeCall, session[0], session[1], result);
            }
        }, 0);
        return 0;
    }

    public boolean IsOpen(int reference) {
        return sessions.containsKey(reference);
    }

    public IP2P.CallResult GetEndResult(int reference) {
        return endResults.get(reference);
    }
}
