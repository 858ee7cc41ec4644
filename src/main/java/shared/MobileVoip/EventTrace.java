/*
 * Keeps a synchronized list of timestamped lines, each made of the time, the category in brackets
 * and the text, and drops the oldest line when full.
 */
package shared.MobileVoip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The list of what happened to calls, the user and the connection, newest last, which the
 * event list page shows. It keeps the newest 500 entries.
 */
public class EventTrace {

    public enum Category {
        Phone, VCCB, User, Connectivity, VoipOut, P2P
    }

    public static EventTrace instance = new EventTrace();

    private static final int MAX = 500;
    private final List<String> events = new ArrayList<>();

    public synchronized void add(Category category, String text) {
        // At 500 entries the first, oldest, is removed before adding, so the size never exceeds
        // 500.
        if (events.size() == MAX) {
            events.remove(0);
        }
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        events.add(time + " [" + category + "] " + text);
    }

    public synchronized List<String> getEvents() {
        // Returns a copy, so callers can iterate while events are added.
        return new ArrayList<>(events);
    }
}
