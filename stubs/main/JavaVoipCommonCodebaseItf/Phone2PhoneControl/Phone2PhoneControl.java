package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * Stand-in for the VoIP engine's callback calls (see CJavaVoipCommonCodebaseItf). The server
 * rings side A, connects it, rings side B and connects it, each step one STEP_MS apart and
 * reported as an update with both sides; each connected side is charged at the call tariff.
 * Ending the call reports its end, then, as for VoIP calls, its total charge (each connected
 * side's, taken from the balance) with the time side A was connected. A side that isn't
 * dialable ends it with InvalidNumber, a balance that can't pay with BalanceTooLow.
 */
public class Phone2PhoneControl {

    public static final long STEP_MS = 1000;

    private static Phone2PhoneControl instance = new Phone2PhoneControl();

    private final Map<Integer, IPhone2PhoneControl.CallInformation> calls = new HashMap<>();
    private final Map<Integer, long[]> connectedAt = new HashMap<>();

    public static Phone2PhoneControl getInstance() {
        return instance;
    }

    public static void Reset() {
        instance = new Phone2PhoneControl();
    }

    /** Returns 0 and the call's reference, or 1 when nobody is signed in. */
    public int StartCall(int[] outReference, String aNumber, String bNumber) {
        if (UserAccount.getInstance().GetUserState() != IUserAccount.UserState.LoggedOn) {
            return 1;
        }
        final CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
        final int reference = engine.NewReference();
        outReference[0] = reference;
        final IPhone2PhoneControl.CallInformation info = new IPhone2PhoneControl.CallInformation();
        info.ASideInfo.Nr = aNumber;
        info.BSideInfo.Nr = bNumber;
        calls.put(reference, info);
        connectedAt.put(reference, new long[2]);
        if (!CallControl.IsDialable(aNumber) || !CallControl.IsDialable(bNumber)) {
            engine.Post(() -> end(reference, IPhone2PhoneControl.EndCause.InvalidNumber, IPhone2PhoneControl.EndLocation.Server), 0);
        } else if (UserAccount.getInstance().GetBalance() < 2 * (CallControl.SETUP_CHARGE + CallControl.TARIFF)) {
            engine.Post(() -> end(reference, IPhone2PhoneControl.EndCause.BalanceTooLow, IPhone2PhoneControl.EndLocation.Server), 0);
        } else {
            step(reference, info.ASideInfo, IPhone2PhoneControl.SideState.Ringing, 0);
            step(reference, info.ASideInfo, IPhone2PhoneControl.SideState.Connected, STEP_MS);
            step(reference, info.BSideInfo, IPhone2PhoneControl.SideState.Ringing, 2 * STEP_MS);
            step(reference, info.BSideInfo, IPhone2PhoneControl.SideState.Connected, 3 * STEP_MS);
        }
        return 0;
    }

    private void step(int reference, IPhone2PhoneControl.SideInfo side, IPhone2PhoneControl.SideState state, long delay) {
        final CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
        engine.Post(() -> {
            IPhone2PhoneControl.CallInformation info = calls.get(reference);
            if (info == null) {
                return;
            }
            side.State = state;
            if (state == IPhone2PhoneControl.SideState.Connected) {
                connectedAt.get(reference)[side == info.ASideInfo ? 0 : 1] = SystemClock.elapsedRealtime();
                side.Charge = new IPhone2PhoneControl.ChargeInfo();
                side.Charge.SetupCharge = CallControl.SETUP_CHARGE;
                side.Charge.Tariff = CallControl.TARIFF;
                side.Charge.Interval = CallControl.TARIFF_INTERVAL;
            }
            for (IPhone2PhoneControl listener : engine.ListenersOf(IPhone2PhoneControl.class)) {
                listener.IPhone2PhoneControlCallUpdate(reference, GetInformation(reference));
            }
        }, delay);
    }

    private void end(int reference, IPhone2PhoneControl.EndCause cause, IPhone2PhoneControl.EndLocation location) {
        if (calls.remove(reference) == null) {
            return;
        }
        connectedAt.remove(reference);
        for (IPhone2PhoneControl listener : CJavaVoipCommonCodebaseItf.getInstance().ListenersOf(IPhone2PhoneControl.class)) {
            listener.IPhone2PhoneControlCallEnd(reference, cause, location);
        }
    }

    /**
     * Ends the call from the app and reports its end and, for a connected call, its total charge
     * before returning. Returns 0, or 1 when unknown.
     */
    public int EndCall(int reference) {
        if (!calls.containsKey(reference)) {
            return 1;
        }
        long[] since = connectedAt.get(reference);
        long now = SystemClock.elapsedRealtime();
        end(reference, IPhone2PhoneControl.EndCause.Normal, IPhone2PhoneControl.EndLocation.ASide);
        if (since[0] != 0) {
            long charge = 0;
            for (long connected : since) {
                charge += connected == 0 ? 0 : CallControl.ChargeFor(now - connected);
            }
            UserAccount.getInstance().Debit(charge);
            for (ICallControl listener : CJavaVoipCommonCodebaseItf.getInstance().ListenersOf(ICallControl.class)) {
                listener.TotalCharge(reference, true, charge, (int) (now - since[0]));
            }
        }
        return 0;
    }

    /** Both sides as they are now, with the seconds each has been connected; null when unknown. */
    public IPhone2PhoneControl.CallInformation GetInformation(int reference) {
        IPhone2PhoneControl.CallInformation info = calls.get(reference);
        if (info == null) {
            return null;
        }
        long[] since = connectedAt.get(reference);
        long now = SystemClock.elapsedRealtime();
        info.ASideInfo.ConnectedSecs = since[0] == 0 ? 0 : (int) ((now - since[0]) / 1000);
        info.BSideInfo.ConnectedSecs = since[1] == 0 ? 0 : (int) ((now - since[1]) / 1000);
        return info;
    }
}
