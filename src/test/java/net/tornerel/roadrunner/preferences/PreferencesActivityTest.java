/*
 * Resolves the platform's application-preferences action within this app's package and launches
 * whatever activity handles it. It then checks that the activity's fragment container holds a
 * MainPreferenceFragment with a preference screen.
 */
package net.tornerel.roadrunner.preferences;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.R;

import org.junit.Test;

import standin.host.RobolectricHost;

public class PreferencesActivityTest extends AppTestCase {

    @Test
    public void theSystemsPreferencesActionShowsTheSettings() {
        // Limiting the action to the app's package makes only this app's handler resolve.
        final Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        // If no activity in the app declares the action, resolveActivity returns null and the test
        // fails here.
        final String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        final FragmentActivity activity = RobolectricHost.launch(intent.setClassName(app, name));
        // The cast fails if the container holds any other fragment.
        final MainPreferenceFragment fragment = (MainPreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_fragment_container);
        assertNotNull(fragment.getPreferenceScreen());
    }
}
