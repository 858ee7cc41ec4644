package analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service (Google Analytics / Firebase), which can't be had here.
 * It sends nothing: it records each event in memory, where tests and the start command read it.
 */
public class Analytics {

    /** One recorded event: category, action, label and value (logEvent: name, parameter). */
    public static final class Event {
        public final String category;
        public final String action;
        public final String label;
        public final long value;

        Event(String category, String action, String label, long value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }
    }

    private final List<Event> events = new ArrayList<>();

    public synchronized void sendEvent(String category, String action, String label, long value) {
        events.add(new Event(category, action, label, value));
    }

    public void trackEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public synchronized void logEvent(String name, String parameter) {
        events.add(new Event(name, parameter, null, 0));
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
