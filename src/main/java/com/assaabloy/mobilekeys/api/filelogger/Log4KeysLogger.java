/*
 * Writes formatted messages to Android's log, tagged with the owner class's simple name, at one
 * priority per public method.
 */
package com.assaabloy.mobilekeys.api.filelogger;

import android.util.Log;

/**
 * The SDK's logger: messages take "{}" placeholders for their arguments, and a trailing throwable is
 * logged with its stack trace.
 */
public final class Log4KeysLogger {

    private final String tag;

    private Log4KeysLogger(String tag) {
        this.tag = tag;
    }

    public Log4KeysLogger(Class<?> owner) {
        this(owner.getSimpleName());
    }

    public static Log4KeysLogger getLogger(Class<?> owner) {
        return new Log4KeysLogger(owner.getSimpleName());
    }

    public void debug(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public void info(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public void error(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    /**
     * For example, ("a {} b {}", 1, ex) takes ex as the throwable and fills only the first
     * placeholder. The second stays as text, which gives "a 1 b {}" followed by the stack trace.
     */
    private void log(int priority, String message, Object[] args) {
        int count = args.length;
        Throwable thrown = null;
        // Only the last argument can be taken as the throwable, and it fills no placeholder.
        if (count > 0 && args[count - 1] instanceof Throwable) {
            thrown = (Throwable) args[count - 1];
            count--;
        }
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (int i = 0; i < count; i++) {
            int at = message.indexOf("{}", from);
            // Once the placeholders run out, the remaining arguments are dropped.
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(args[i]);
            from = at + 2;
        }
        text.append(message.substring(from));
        if (thrown != null) {
            text.append('\n').append(Log.getStackTraceString(thrown));
        }
        Log.println(priority, tag, text.toString());
    }
}
