package app.communication;

/**
 * What the account may use of VoIP, and why not.
 */
public class VoipFeatures
{
    public enum VoipFeature
    {
        ViewVOIPContacts
    }

    /** The answer of a check: the reason when the feature may not be used. */
    public static class VoipCheck
    {
        public String message = "";
    }
}
