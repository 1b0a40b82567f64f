/*
 * Shows the app's settings screen, built from the preferences XML resource, starting at the given
 * root key.
 */
package net.tornerel.roadrunner.preferences;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import net.tornerel.roadrunner.R;

public class MainPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
