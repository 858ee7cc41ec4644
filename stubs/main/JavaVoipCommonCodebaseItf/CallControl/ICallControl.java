package JavaVoipCommonCodebaseItf.CallControl;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the callbacks of its VoIP
 * calls. Amounts are in micro-units of the account's currency.
 */
public interface ICallControl {

    void Ringing(int iSystemReference);

    void Connected(int iSystemReference);

    void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);

    void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);

    void IChargeInfoFailed(int iSystemReference);

    void End(int iSystemReference, int iEndCause, String sInfo);

    void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs);
}
