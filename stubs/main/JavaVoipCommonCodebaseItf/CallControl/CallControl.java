package JavaVoipCommonCodebaseItf.CallControl;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.Media.Media;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * Stand-in for the VoIP engine's call control (see CJavaVoipCommonCodebaseItf). A started call
 * rings, connects after RING_MS and is charged at the tariff held here; ending it reports the
 * total charge, with the duration from the clock, and takes it from the balance. A number that
 * isn't dialable ends with cause 8 (invalid number), a call the balance can't pay with cause 7,
 * a call while the network is unavailable with cause 17 (network failure).
 */
public class CallControl {

    public static final long SETUP_CHARGE = 50000;
    public static final long TARIFF = 100000;
    public static final int TARIFF_INTERVAL = 60;
    public static final long RING_MS = 1000;

    private static final int END_NORMAL = 1;
    private static final int END_BALANCE_TOO_LOW = 7;
    private static final int END_INVALID_NUMBER = 8;
    private static final int END_NETWORK_FAILURE = 17;

    /** One call of the engine. */
    private static final class Call {
        final String number;
        boolean connected = false;
        long connectedAt = 0;
        final StringBuilder dtmf = new StringBuilder();

        Call(String number) {
            this.number = number;
        }
    }

    private static CallControl instance = new CallControl();

    private final Map<Integer, Call> calls = new HashMap<>();
    private Media.TCodec enforcedCodec = null;
    private final List<String> stoppedAudio = new ArrayList<>();

    public static CallControl getInstance() {
        return instance;
    }

    public static void Reset() {
        instance = new CallControl();
    }

    /** A dialable number: an optional + and 3 to 15 digits. */
    public static boolean IsDialable(String number) {
        return number != null && number.matches("\\+?[0-9]{3,15}");
    }

    /** Returns 0 and the call's reference, or 1 when no user is logged on. */
    public int StartCall(int[] outReference, String number) {
        if (UserAccount.getInstance().GetUserState() != IUserAccount.UserState.LoggedOn) {
            return 1;
        }
        final int reference = CJavaVoipCommonCodebaseItf.getInstance().NewReference();
        outReference[0] = reference;
        final Call call = new Call(number);
        calls.put(reference, call);
        final CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
        if (!engine.IsNetworkAvailable()) {
            engine.Post(() -> end(reference, END_NETWORK_FAILURE, "Network unavailable"), 0);
        } else if (!IsDialable(number)) {
            engine.Post(() -> end(reference, END_INVALID_NUMBER, "Invalid number"), 0);
        } else if (UserAccount.getInstance().GetBalance() < SETUP_CHARGE + TARIFF) {
            engine.Post(() -> end(reference, END_BALANCE_TOO_LOW, "Balance too low"), 0);
        } else {
            engine.Post(() -> {
                if (calls.get(reference) == call) {
                    for (ICallControl listener : engine.ListenersOf(ICallControl.class)) {
                        listener.Ringing(reference);
                    }
                }
            }, 0);
            engine.Post(() -> {
                if (calls.get(reference) == call) {
                    call.connected = true;
                    call.connectedAt = SystemClock.elapsedRealtime();
                    for (ICallControl listener : engine.ListenersOf(ICallControl.class)) {
                        listener.Connected(reference);
                        listener.Charge(reference, SETUP_CHARGE, TARIFF, TARIFF_INTERVAL);
                    }
                }
            }, RING_MS);
        }
        return 0;
    }

    private void end(int reference, int cause, String info) {
        if (calls.remove(reference) == null) {
            return;
        }
        for (ICallControl listener : CJavaVoipCommonCodebaseItf.getInstance().ListenersOf(ICallControl.class)) {
            listener.End(reference, cause, info);
        }
    }

    /**
     * Ends the call at the user's request. A connected call reports its total charge before this
     * returns. Returns 0, or 1 for an unknown reference.
     */
    public int EndCall(int reference) {
        Call call = calls.remove(reference);
        if (call == null) {
            return 1;
        }
        if (call.connected) {
            long durationMs = SystemClock.elapsedRealtime() - call.connectedAt;
            long charge = ChargeFor(durationMs);
            UserAccount.getInstance().Debit(charge);
            for (ICallControl listener : CJavaVoipCommonCodebaseItf.getInstance().ListenersOf(ICallControl.class)) {
                listener.TotalCharge(reference, true, charge, (int) durationMs);
            }
        }
        return 0;
    }

    /** The charge of a connection of the duration: the setup charge and each begun interval at the tariff. */
    public static long ChargeFor(long durationMs) {
        long intervals = Math.max(1, (durationMs + TARIFF_INTERVAL * 1000L - 1) / (TARIFF_INTERVAL * 1000L));
        return SETUP_CHARGE + intervals * TARIFF;
    }

    /** Ends the call when the app's audio device stopped. */
    public int AudioDeviceStopped(int reference, String reason) {
        stoppedAudio.add(reason);
        if (calls.containsKey(reference)) {
            end(reference, END_NORMAL, reason);
            return 0;
        }
        return 1;
    }

    /** Sends DTMF digits on a connected call; returns 0, or 1 when the call isn't connected. */
    public int SendDtmf(int reference, String digits) {
        Call call = calls.get(reference);
        if (call == null || !call.connected || digits == null || !digits.matches("[0-9*#]+")) {
            return 1;
        }
        call.dtmf.append(digits);
        return 0;
    }

    /** The reference of the running call to the number, or 0. */
    public int GetCallTo(String number) {
        for (Map.Entry<Integer, Call> entry : calls.entrySet()) {
            if (entry.getValue().number.equals(number)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /** The DTMF digits sent on the call so far, or null for an unknown call. */
    public String GetSentDtmf(int reference) {
        Call call = calls.get(reference);
        return call == null ? null : call.dtmf.toString();
    }

    public Media.TCodec GetEnforcedCodec() {
        return enforcedCodec;
    }

    public void SetEnforcedCodec(Media.TCodec codec) {
        enforcedCodec = codec;
    }

    public void ResetEnforcedCodec() {
        enforcedCodec = null;
    }
}
