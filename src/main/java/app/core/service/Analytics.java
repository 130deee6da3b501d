package app.core.service;

import android.util.Log;

import app.core.config.Constants.ScreenType;

/** Stand-in for the analytics service that screens are reported to: it only logs them. */
public class Analytics {
    public void trackScreen(ScreenType screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
