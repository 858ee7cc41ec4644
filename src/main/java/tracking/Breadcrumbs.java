/*
 * Keeps a bounded in-memory trail of the newest 100 tagged steps, and also logs each step through
 * Logger under the BREADCRUMB tag.
 */
package tracking;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * The last steps the user took before a failure, kept in memory (the newest 100) and logged.
 */
public final class Breadcrumbs {

    private static final int MAX = 100;
    private static final List<String> trail = new ArrayList<>();

    private Breadcrumbs() {
    }

    /**
     * Synchronized on the class because all callers share the static list.
     */
    public static synchronized void log(String tag, String message) {
        // At capacity the oldest entry, at index 0, is dropped first, so the trail never holds
        // more than MAX; the 101st step evicts the first.
        if (trail.size() == MAX) {
            trail.remove(0);
        }
        trail.add(tag + ": " + message);
        Logger.info("BREADCRUMB", tag + ": " + message);
    }
}
