package com.ralnerex.messenger;

/**
 * The features used in this session, in order, comma separated; sent to the server at sign-out.
 */
public final class EventLogger {

    private static final EventLogger instance = new EventLogger();

    private final StringBuffer log = new StringBuffer();

    private EventLogger() {
    }

    public static EventLogger getInstance() {
        return instance;
    }

    public final synchronized void record(String event) {
        if (log.length() > 0) {
            log.append(',');
        }
        log.append(event);
    }

    public final synchronized String toString() {
        return log.toString();
    }
}
