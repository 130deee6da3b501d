package app.core.util;

import android.util.Log;

/** Logs what the app catches and goes on from. */
public class ErrorLogger {
    private static final String TAG = "ForumClient";

    public static void log(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
