/*
 * Maps the engine's integer result onto three cases: fromInt gives eNoError for 0, eNotLoggedOn
 * for 1, and eUnknownError for any other value, such as -1.
 */
package data;

/**
 * The result of handing an SMS over for sending: 0 is no error.
 */
public enum SendSmsResult
{
    eNoError,
    eNotLoggedOn,
    eUnknownError;

    public static SendSmsResult fromInt(int value)
    {
        switch (value)
        {
            case 0:
                return eNoError;
            case 1:
                return eNotLoggedOn;
            default:
                return eUnknownError;
        }
    }
}
