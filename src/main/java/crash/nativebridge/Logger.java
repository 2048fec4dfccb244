package crash.nativebridge;

import android.util.Log;

/**
 * Writes the bridge's messages to the Android log under one tag.
 */
public final class Logger {
    private static final Logger LOGGER = new Logger("FirebaseCrashlytics");
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public void d(String text) {
        Log.d(tag, text);
    }

    public void i(String text) {
        Log.i(tag, text);
    }
}
