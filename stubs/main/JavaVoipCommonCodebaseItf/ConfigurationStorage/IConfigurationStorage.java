package JavaVoipCommonCodebaseItf.ConfigurationStorage;

import java.util.UUID;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the configuration's types.
 */
public interface IConfigurationStorage {

    /** The kind of app the engine is configured for. */
    enum ApplicationType {
        MobileVoip,
        SipGo,
        Callmi
    }

    /** The unique number of this client, filled from the configuration when made. */
    class CUniqueNr {
        private static final String NUMBER = UUID.randomUUID().toString();

        public String sNumber = NUMBER;
    }
}
