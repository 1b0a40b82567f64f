package net.tornerel.roadrunner;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

public class TheApp extends Application {

    private static final String TAG = "TheApp";
    /**
     * When true, the startup background task waits for a debugger before it runs.
     */
    public static Boolean DEBUG_THREADS = false;

    @Override
    public void onCreate() {
        super.onCreate();
        //This function can be used to force day or night theme, disabling the automatic distinction
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
