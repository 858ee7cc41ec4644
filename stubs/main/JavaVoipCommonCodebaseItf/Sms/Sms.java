package JavaVoipCommonCodebaseItf.Sms;

import java.util.ArrayList;
import java.util.List;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * Stand-in for the VoIP engine's SMS service (see CJavaVoipCommonCodebaseItf). A sent message
 * gets a reference and, shortly after, its result: Success (the price is taken from the
 * balance), BalanceTooLow or InvalidNumber. It also counts a text's characters and parts.
 */
public class Sms {

    public static final long PRICE = 80000;

    private static Sms instance = new Sms();
    private final List<String> sent = new ArrayList<>();

    public static Sms getInstance() {
        return instance;
    }

    public static void Reset() {
        instance = new Sms();
    }

    /** Returns 0 and the reference, or 1 when nobody is signed in. */
    public int SendSms(int[] outReference, String number, String body) {
        if (UserAccount.getInstance().GetUserState() != IUserAccount.UserState.LoggedOn) {
            return 1;
        }
        final CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
        final int reference = engine.NewReference();
        outReference[0] = reference;
        final ISms.SmsResult result;
        if (!CallControl.IsDialable(number)) {
            result = ISms.SmsResult.InvalidNumber;
        } else if (UserAccount.getInstance().GetBalance() < PRICE) {
            result = ISms.SmsResult.BalanceTooLow;
        } else {
            UserAccount.getInstance().Debit(PRICE);
            sent.add(number + ": " + body);
            result = ISms.SmsResult.Success;
        }
        engine.Post(() -> {
            for (ISms listener : engine.ListenersOf(ISms.class)) {
                listener.ISmsResult(reference, result, "");
            }
        }, 200);
        return 0;
    }

    /** The messages delivered, as "number: text". */
    public List<String> GetSent() {
        return new ArrayList<>(sent);
    }

    /**
     * Counts the text: GSM 7-bit texts take 160 characters in one part and 153 per part in
     * several; any other character makes it 70 and 67.
     */
    public int SmsInfo(String text, int[] characters, int[] parts, int[] charactersPerPart, int[] charactersLeft) {
        int length = text == null ? 0 : text.length();
        boolean gsm = text == null || text.matches("[A-Za-z0-9 @£$¥\\n\\r!\"#%&'()*+,\\-./:;<=>?¡¿_§ÄÖÑÜäöñüàèéùìòÇØøÅåÆæßÉ]*");
        int single = gsm ? 160 : 70;
        int multi = gsm ? 153 : 67;
        int perPart = length <= single ? single : multi;
        int count = length == 0 ? 1 : (length + perPart - 1) / perPart;
        characters[0] = length;
        parts[0] = count;
        charactersPerPart[0] = perPart;
        charactersLeft[0] = count * perPart - length;
        return 0;
    }
}
