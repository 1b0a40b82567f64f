package net.tornerel.roadrunner;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

/**
 * Provides WorkManager's configuration, so that WorkManager starts on first use.
 */
public class TheApp extends Application implements Configuration.Provider {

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

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
