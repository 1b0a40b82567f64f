/*
 * Sets activity_preferences as its only content; the screen has no logic or state of its own, so
 * everything happens in what that layout holds.
 */
package net.tornerel.roadrunner.preferences;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.tornerel.roadrunner.R;

/**
 * The settings screen: its layout holds MainPreferenceFragment.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
    }
}
