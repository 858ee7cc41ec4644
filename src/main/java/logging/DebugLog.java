/*
 * Builds debug lines and writes them through Logger.debug. log, d and debug are the same call: the
 * tag comes from the owner's class and the text from format. enter, leave, begin and end write the
 * name of the method that called them, found on the stack.
 */
package logging;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Formatted debug lines tagged with the class of their owner. A format that does not fit its
 * arguments never stops the caller: the line is then written with the raw format and arguments.
 * enter/leave (begin/end) mark the sections that run under the engine's lock.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void log(Object owner, String format, Object... args) {
        Logger.debug(tagOf(owner), format(format, args));
    }

    public static void d(Object owner, String format, Object... args) {
        log(owner, format, args);
    }

    public static void debug(Object owner, String format, Object... args) {
        log(owner, format, args);
    }

    public static void print(String message) {
        Logger.debug("DebugLog", message);
    }

    public static void enter() {
        Logger.debug("DebugLog", "enter " + caller());
    }

    public static void leave() {
        Logger.debug("DebugLog", "leave " + caller());
    }

    public static void begin() {
        enter();
    }

    public static void end() {
        leave();
    }

    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // With no arguments the format is used as it is, so a lone % in a plain message isn't
        // parsed.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps numbers in one form, such as a decimal point, whatever the device's
            // language.
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            StringBuilder text = new StringBuilder(format);
            for (Object arg : args) {
                text.append(" | ").append(arg);
            }
            return text.toString();
        }
    }

    private static String tagOf(Object owner) {
        if (owner == null) {
            return "DebugLog";
        }
        String name = owner.getClass().getSimpleName();
        // An anonymous class has an empty simple name, so its full binary name is used.
        return name.isEmpty() ? owner.getClass().getName() : name;
    }

    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // DebugLog's own frames are skipped, including begin calling enter, so the first other
        // frame is the code that called.
        for (StackTraceElement element : stack) {
            if (!element.getClassName().equals(DebugLog.class.getName())) {
                return element.getClassName() + "." + element.getMethodName();
            }
        }
        return "";
    }
}
