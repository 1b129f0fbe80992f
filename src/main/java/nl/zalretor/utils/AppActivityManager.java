package nl.zalretor.utils;

import android.os.Handler;
import android.os.Looper;

import nl.zalretor.statemachine.AppMachine;

/**
 * Holds whether a screen of the app is in front, and tells AppMachine when the app comes to the
 * front or goes to the back. Screens set the flag false in onPause and true in the next screen's
 * onResume, so going to the back is only passed on when the flag stays false for a moment.
 */
public class AppActivityManager {
    private static final long BACKGROUND_DELAY = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isActive = false;
    private boolean inForeground = false;

    private final Runnable toBackground = new Runnable() {
        @Override
        public void run() {
            if (!isActive && inForeground) {
                inForeground = false;
                FlosstickDi.getRootFloss().get(AppMachine.class).onAppInBackground();
            }
        }
    };

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
        handler.removeCallbacks(toBackground);
        if (!isActive) {
            handler.postDelayed(toBackground, BACKGROUND_DELAY);
        } else if (!inForeground) {
            inForeground = true;
            FlosstickDi.getRootFloss().get(AppMachine.class).onAppInForeground();
        }
    }
}
