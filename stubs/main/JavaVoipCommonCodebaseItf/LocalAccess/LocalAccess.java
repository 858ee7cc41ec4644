package JavaVoipCommonCodebaseItf.LocalAccess;

import java.util.HashSet;
import java.util.Set;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * Stand-in for the VoIP engine's local access service (see CJavaVoipCommonCodebaseItf). A
 * request gets a local number to dial over the SIM, made from the SIM's country code and the
 * callee, or an error: LoginFailed when nobody is signed in, InvalidNumber, LowBalance, and
 * NoGeoNumberForThisArea when the SIM's operator is unknown.
 */
public class LocalAccess {

    private static LocalAccess instance = new LocalAccess();

    private boolean wizardCompleted = false;
    private String ownNumber = "";
    private int simOperatorCode = -1;
    private int simIsoCountryCode = 31;
    private int callIsoCountryCode = 31;
    private final Set<Integer> cancelled = new HashSet<>();

    public static LocalAccess getInstance() {
        return instance;
    }

    public static void Reset() {
        instance = new LocalAccess();
    }

    public boolean GetWizardCompleted() {
        return wizardCompleted;
    }

    public void SetWizardCompleted() {
        wizardCompleted = true;
    }

    public String GetOwnNumber() {
        return ownNumber;
    }

    public void SetOwnNumber(String number) {
        ownNumber = number == null ? "" : number;
    }

    public void SetSIMImsiOperatorCode(int code) {
        simOperatorCode = code;
    }

    public int GetSIMIsoCountryCode() {
        return simIsoCountryCode;
    }

    public int GetCallIsoCountryCode() {
        return callIsoCountryCode;
    }

    /** Returns 0 and the request's reference; the result follows through ILocalAccess. */
    public int RequestLocalAccessNumber(int[] outReference, String callee, int networkOperatorCode, int simCode) {
        final CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
        final int reference = engine.NewReference();
        outReference[0] = reference;
        ILocalAccess.ELocalAccessResult error = null;
        if (UserAccount.getInstance().GetUserState() != IUserAccount.UserState.LoggedOn) {
            error = ILocalAccess.ELocalAccessResult.LoginFailed;
        } else if (!CallControl.IsDialable(callee)) {
            error = ILocalAccess.ELocalAccessResult.InvalidNumber;
        } else if (UserAccount.getInstance().GetBalance() < CallControl.SETUP_CHARGE + CallControl.TARIFF) {
            error = ILocalAccess.ELocalAccessResult.LowBalance;
        } else if (simCode < 0) {
            error = ILocalAccess.ELocalAccessResult.NoGeoNumberForThisArea;
        }
        final ILocalAccess.ELocalAccessResult result = error;
        final String digits = callee == null ? "" : callee.replaceAll("[^0-9]", "");
        final String number = "+" + simIsoCountryCode + "85" + digits.substring(Math.max(0, digits.length() - 5));
        engine.Post(() -> {
            if (cancelled.remove(reference)) {
                return;
            }
            for (ILocalAccess listener : engine.ListenersOf(ILocalAccess.class)) {
                if (result == null) {
                    listener.ILocalAccessResultOk(reference, number);
                } else {
                    listener.ILocalAccessResultError(reference, result, result.toString());
                }
            }
        }, 200);
        return 0;
    }

    public void CancelRequest(int reference) {
        cancelled.add(reference);
    }
}
