package JavaVoipCommonCodebaseItf.ErrorServerInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the texts that the server may
 * put in place of the app's own. Without an override from the server, the app's text stands.
 */
public class ErrorServerInfo {

    private static final ErrorServerInfo instance = new ErrorServerInfo();
    private final Map<String, String> overrides = new HashMap<>();

    public static ErrorServerInfo getInstance() {
        return instance;
    }

    public String GetHeader(String defaultText) {
        return overrides.getOrDefault(defaultText, defaultText);
    }

    public String GetMediumText(String defaultText) {
        return overrides.getOrDefault(defaultText, defaultText);
    }
}
