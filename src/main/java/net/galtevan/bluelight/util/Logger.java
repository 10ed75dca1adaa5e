package net.galtevan.bluelight.util;

/**
 * Calls are kept but discarded; callers still build the argument strings.
 */
public class Logger {
    public static void log(String tag, String message) {
        // Intentionally empty: logging is disabled.
    }
}
