/*
 * Routes every log line through one private write, and the public methods only pick a priority
 * (debug, info, warn or error). The throwable variants append the stack trace after a space. A
 * null message is written as the text "null". While a Sink is set, lines go to that sink instead
 * of logcat; with no sink they go to logcat through Log.println.
 */
package logging;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under its tag, and on to the trace sinks that
 * tracing.TraceManager has switched on. The short names (d, i, w) and the long ones (debug,
 * info, warn, log) write the same way; callers in every package use this one class.
 */
public final class Logger {

    /** Receives every line after logcat; set by the trace manager while a trace is on. */
    public interface Sink {
        void write(int priority, String tag, String message);
    }

    /**
     * Volatile, so a sink set on one thread is seen by writers on any other thread; null means
     * logcat.
     */
    private static volatile Sink sink = null;

    private Logger() {
    }

    public static void setSink(Sink aSink) {
        sink = aSink;
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void d(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void i(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void w(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void warning(String tag, String message, Throwable tr) {
        write(Log.WARN, tag, message + " " + Log.getStackTraceString(tr));
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    public static void exception(String tag, String message, Throwable tr) {
        write(Log.ERROR, tag, message + " " + Log.getStackTraceString(tr));
    }

    /** Reports an exception that was caught and handled. */
    public static void report(String tag, Throwable tr) {
        write(Log.ERROR, tag, Log.getStackTraceString(tr));
    }

    private static void write(int priority, String tag, String message) {
        String text = message == null ? "null" : message;
        // Read once into a local, so a sink cleared by another thread between the check and the
        // call can't turn into a call on null.
        Sink current = sink;
        if (current != null) {
            current.write(priority, tag, text);
        } else {
            Log.println(priority, tag, text);
        }
    }
}
