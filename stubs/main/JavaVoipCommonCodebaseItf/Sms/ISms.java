package JavaVoipCommonCodebaseItf.Sms;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the result of an SMS sent
 * over VoIP.
 */
public interface ISms {

    enum SmsResult {
        Success,
        BalanceTooLow,
        InvalidNumber,
        Failed
    }

    void ISmsResult(int iSystemReference, SmsResult eResult, String sOptionsResultString);
}
