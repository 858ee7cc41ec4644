package JavaVoipCommonCodebaseItf.LocalAccess;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the results of a request for a
 * local access number.
 */
public interface ILocalAccess {

    enum ELocalAccessResult {
        ServiceNotAllowdForThisLabel,
        AllGeoNumbersInUseForThisSource,
        GeoCallServerNotAvailable,
        GeoCallServerRespTimeout,
        LoginFailed,
        QueryServerTimeout,
        Unspecified,
        DecodeError,
        DecodeErrorFromQs,
        EncodeErrorToQs,
        MissingIE,
        MissingMessageType,
        NoQueryServerAvailable,
        Unknown,
        UnsupportedMessageType,
        MaxFreeCallsReached,
        MaxTariffReached,
        NotFree,
        Blocked,
        ConditionRed,
        DestinationNotSupported,
        GeoNumberNotRecognized,
        InvalidNumber,
        NoGeoNumberForThisArea,
        LowBalance
    }

    void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumber);

    void ILocalAccessResultError(int iSystemReference, ELocalAccessResult eResult, String sText);
}
