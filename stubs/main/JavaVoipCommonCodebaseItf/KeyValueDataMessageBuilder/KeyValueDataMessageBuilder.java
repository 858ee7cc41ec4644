package JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VoIP engine's statistics messages (see CJavaVoipCommonCodebaseItf): a
 * message of one category with its keys and values. The statistics server can't be had, so a
 * sent message is kept in the list of sent messages.
 */
public class KeyValueDataMessageBuilder {

    private static List<Map<String, Object>> sent = new ArrayList<>();

    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean released = false;

    private KeyValueDataMessageBuilder(String category) {
        values.put("category", category);
    }

    public static KeyValueDataMessageBuilder Create(String category) {
        return new KeyValueDataMessageBuilder(category);
    }

    public static void Reset() {
        sent = new ArrayList<>();
    }

    public static List<Map<String, Object>> GetSent() {
        return new ArrayList<>(sent);
    }

    public void Add(String key, String value) {
        values.put(key, value);
    }

    public void Add(String key, int value) {
        values.put(key, value);
    }

    public void Send() {
        if (released) {
            throw new IllegalStateException("Send after Release");
        }
        sent.add(new LinkedHashMap<>(values));
    }

    public void Release() {
        released = true;
    }
}
